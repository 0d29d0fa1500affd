package utils;

/** Whether this session logs in with the secure (soft-token) protocol; decided at login, cleared on disconnect. */
public final class SecureLoginSettings {

    private static volatile boolean s_enabled;

    private SecureLoginSettings() {
    }

    public static boolean isEnabled() {
        return s_enabled;
    }

    public static void setEnabled(boolean enabled) {
        s_enabled = enabled;
    }

    public static void reset() {
        s_enabled = false;
    }
}
