package utils;

import cylerel.shared.util.BaseUIUtil;

/**
 * A named capability whose real state can be overridden for testing (the override comes from
 * the debug settings): with no override (null) the real state stands.
 */
public class DeviceUtils2 {

    /** A debug flag: off unless overridden on. */
    public static class Flag extends DeviceUtils2 {
        public Flag(String name) {
            super(name);
        }
    }

    /** Whether log files are written (a debug setting). */
    public static volatile boolean fileLoggingEnabled;

    public final String name;
    private volatile Boolean m_override;

    public DeviceUtils2(String name) {
        this(name, null);
    }

    public DeviceUtils2(String name, Boolean override) {
        this.name = name;
        m_override = override;
    }

    public void setOverride(Boolean override) {
        m_override = override;
    }

    /** The override when set, else the real state. */
    public boolean resolve(boolean actual) {
        Boolean o = m_override;
        return o != null ? o : actual;
    }

    public boolean isEnabled(boolean actual) {
        return resolve(actual);
    }

    /** Overridden on. */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(m_override);
    }

    /** Overridden off. */
    public boolean isDisabled() {
        return Boolean.FALSE.equals(m_override);
    }

    public static boolean isTablet() {
        return BaseUIUtil.isTablet();
    }

    public static boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    @Override
    public String toString() {
        return name + "=" + m_override;
    }
}
