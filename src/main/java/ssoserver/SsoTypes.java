package ssoserver;

/** The SSO types a web app's options name. */
public final class SsoTypes {
    /** The web app needs no SSO authentication. */
    public static final String NO_AUTH = "NO_AUTH";

    private SsoTypes() {
    }
}
