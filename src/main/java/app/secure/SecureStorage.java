package app.secure;

/**
 * What secure values need from the app, installed at start: the host environment (its key for
 * EncryptedValue, logging) and the IB Key settings.
 */
public final class SecureStorage {

    private static volatile HostEnvironment s_host;
    private static volatile IbKeyConfigListener s_config;

    private SecureStorage() {
    }

    public static void setServices(HostEnvironment host) {
        s_host = host;
    }

    /** The installed host environment; IllegalStateException before setServices(). */
    public static HostEnvironment instance() {
        HostEnvironment host = s_host;
        if (host == null) {
            throw new IllegalStateException("No host environment installed");
        }
        return host;
    }

    public static void setConfig(IbKeyConfigListener config) {
        s_config = config;
    }

    /** The IB Key settings, null before setConfig(). */
    public static IbKeyConfigListener getConfig() {
        return s_config;
    }
}
