package fields;

/**
 * Holds the app's platform services (the bridge TwsApp installs first thing in onCreate) for the
 * code that reaches them through ResourceIds.
 */
public final class FieldServices {

    private static volatile ResourceIds s_services;

    private FieldServices() {
    }

    public static void setServices(ResourceIds services) {
        s_services = services;
    }

    public static ResourceIds getServices() {
        return s_services;
    }
}
