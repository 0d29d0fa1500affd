package chart;

/**
 * How a chart draws its bars. The code is what is saved in the settings and sent to the server;
 * DEFAULT leaves the choice to the server.
 */
public enum ChartType {
    LINE("L"),
    BAR("B"),
    CANDLE("C"),
    DEFAULT("D");

    private final String m_code;

    ChartType(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    public String id() {
        return m_code;
    }

    /** The type saved under a code, null for an unknown code. */
    public static ChartType fromCode(String code) {
        for (ChartType type : values()) {
            if (type.m_code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** The type of a name such as "LINE", null for an unknown name. */
    public static ChartType byName(String name) {
        for (ChartType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
