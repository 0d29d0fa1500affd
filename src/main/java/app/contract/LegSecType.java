package app.contract;

/** The kind of a combo leg picked in the option chain: the underlying itself, or one of its options. */
public enum LegSecType {
    STOCK("STK"),
    OPTION("OPT"),
    FUTURES_OPTION("FOP");

    private final String m_code;

    LegSecType(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }

    /** The leg kind of an option of that sec type: FOP options of futures, else equity options. */
    public static LegSecType optionOf(String secType) {
        return FUTURES_OPTION.m_code.equals(secType) ? FUTURES_OPTION : OPTION;
    }
}
