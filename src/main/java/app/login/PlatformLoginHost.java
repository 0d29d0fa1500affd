package app.login;

/** The screen that hosts the login on this platform (the build's login screen, as the login flow picks it). */
public final class PlatformLoginHost {

    private PlatformLoginHost() {
    }

    public static Class activityClass() {
        return LoginSubscription.getLoginActivityClass();
    }
}
