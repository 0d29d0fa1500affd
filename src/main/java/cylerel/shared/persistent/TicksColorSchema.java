package cylerel.shared.persistent;

/** How price ticks are coloured: up green/down red, or the inverse (East Asian markets). */
public enum TicksColorSchema {
    REGULAR("regular"),
    INVERSE("inverse");

    private final String m_codeName;

    TicksColorSchema(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The schema stored under the code name; null for null or unknown names. */
    public static TicksColorSchema byCodeName(String codeName) {
        for (TicksColorSchema s : values()) {
            if (s.m_codeName.equals(codeName)) {
                return s;
            }
        }
        return null;
    }
}
