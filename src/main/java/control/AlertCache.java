package control;

/** The session's alerts received from the server, by alert id; cleared when the session ends. */
public class AlertCache extends SessionEntries {

    private static final AlertCache INSTANCE = new AlertCache();

    public static AlertCache getInstance() {
        return INSTANCE;
    }
}
