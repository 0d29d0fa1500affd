package ssoserver;

/**
 * The single-sign-on portal pages the app opens by name, each as the AuthHeader that names it
 * (callers add their parameters with AuthHeader.withParams and open it with AccountNavigator).
 */
public final class SsoPages {
    private SsoPages() {
    }

    /** The event trader page (event contracts' order entry). */
    public static AuthHeader eventTraderPage() {
        return AuthHeader.eventTraderLink();
    }
}
