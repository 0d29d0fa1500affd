package contract;

/** What the options wizard does with the option it builds (passed as an intent extra by id). */
public enum OptionsWizardMode {
    ADD(0),
    DO_NOT_ADD(1),
    REPLACE_OPTION_CHAIN(2);

    private final int id;

    OptionsWizardMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static OptionsWizardMode byId(int id) {
        for (OptionsWizardMode m : values()) {
            if (m.id == id) {
                return m;
            }
        }
        return ADD;
    }
}
