package fyidata;

import java.util.LinkedHashMap;
import java.util.Map;

import feature.fyi.lib.model.FyiType;

/**
 * Settings of one FYI type: its display name, whether the account may use it (enabled,
 * supported), whether the user switched it on, and its property values.
 */
public class FyiConfiguration {
    private final FyiType m_type;
    private final boolean m_enabled;
    private String m_name;
    private boolean m_supported = true;
    private boolean m_on;
    private final Map<FyiPropertyKey, FyiConfigValue> m_properties = new LinkedHashMap<>();

    public FyiConfiguration(FyiType type, boolean enabled) {
        m_type = type;
        m_enabled = enabled;
    }

    public FyiType getType() {
        return m_type;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public boolean isSupported() {
        return m_supported;
    }

    public void setSupported(boolean supported) {
        m_supported = supported;
    }

    public boolean isOn() {
        return m_on;
    }

    public void setOn(boolean on) {
        m_on = on;
    }

    /**
     * The property values, modifiable.
     */
    public Map getProperties() {
        return m_properties;
    }
}
