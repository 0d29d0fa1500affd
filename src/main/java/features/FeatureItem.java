package features;

/** One server feature switch: its key, an optional value (e.g. a link) and whether it is on. */
public class FeatureItem {

    private final String m_key;
    private final String m_value;
    private final boolean m_enabled;

    public FeatureItem(String key, String value, boolean enabled) {
        m_key = key;
        m_value = value;
        m_enabled = enabled;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public String toString() {
        return m_key + "=" + m_value + (m_enabled ? " (on)" : " (off)");
    }
}
