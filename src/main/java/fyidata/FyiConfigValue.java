package fyidata;

/**
 * Value of an FYI property as the server encodes it: "min|max|step" for the allowed bounds, or
 * "min|max" for the range the user chose.
 */
public final class FyiConfigValue {
    private final String m_value;

    public FyiConfigValue(String value) {
        m_value = value;
    }

    /**
     * The chosen range, encoded "min|max".
     */
    public FyiConfigValue(float min, float max) {
        this(format(min) + "|" + format(max));
    }

    private static String format(float f) {
        return f == (long) f ? String.valueOf((long) f) : String.valueOf(f);
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_value;
    }
}
