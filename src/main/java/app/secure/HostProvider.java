package app.secure;

/** The host environment the app installed (its services and the key for encrypted values). */
public final class HostProvider {

    private static volatile HostEnvironment s_instance;

    private HostProvider() {
    }

    public static void install(HostEnvironment environment) {
        s_instance = environment;
    }

    /** The installed environment; IllegalStateException before install(). */
    public static HostEnvironment instance() {
        HostEnvironment env = s_instance;
        if (env == null) {
            throw new IllegalStateException("No host environment installed");
        }
        return env;
    }
}
