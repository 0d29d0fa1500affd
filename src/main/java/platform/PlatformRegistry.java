package platform;

/** Holds the app's platform provider (registered once by the application at start). */
public final class PlatformRegistry {

    private static volatile Object s_provider;

    private PlatformRegistry() {
    }

    public static void register(Object provider) {
        s_provider = provider;
    }

    /** The registered provider, null before the application registered one. */
    @SuppressWarnings("unchecked")
    public static <T> T get() {
        return (T) s_provider;
    }
}
