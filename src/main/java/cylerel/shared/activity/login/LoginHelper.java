package cylerel.shared.activity.login;

/**
 * Login screen helpers.
 */
public final class LoginHelper {
    private LoginHelper() {
    }

    /** Sign-up is offered when the server allows it and the app is not in demo mode. */
    public static boolean isSignUpAvailable(boolean signUpAllowed, boolean demoMode) {
        return signUpAllowed && !demoMode;
    }
}
