package feature.fyi.lib.model;

/**
 * Kind of FYI notification; the code is what the server uses.
 */
public enum FyiType {
    GENERAL("GN"),
    TRADING("TR"),
    ACCOUNT("AC"),
    MARKET("MK"),
    DISCLAIMER("DS");

    private final String m_code;

    FyiType(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    /**
     * The type of that code; GENERAL for an unknown or missing code.
     */
    public static FyiType fromCode(String code) {
        for (FyiType type : values()) {
            if (type.m_code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return GENERAL;
    }
}
