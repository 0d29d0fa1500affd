package cylerel.shared.auth;

import android.app.Activity;

/**
 * Helpers of the authentication screens: the login-in-progress flag the session reports, and
 * closing a screen that asks for authentication once the user is already authenticated.
 */
public final class AuthUtils {
    private static volatile boolean s_loginInProgress;

    private AuthUtils() {
    }

    public static void setLoginInProgress(boolean inProgress) {
        s_loginInProgress = inProgress;
    }

    /** Finishes the screen when authenticated; true when it did. */
    public static boolean finishIfAuthenticated(boolean authenticated, Activity activity) {
        if (authenticated && activity != null) {
            activity.finish();
            return true;
        }
        return false;
    }
}
