package intents;

import android.content.Intent;

/**
 * Tells an intent that asks the login screen for a login at once (action {@link #ACTION_LOGIN}) from the
 * start screen's intents, which open the login form (extra "cylerel.form.login.ro") and leave the login to
 * stored tokens or to the user.
 */
public final class LoginIntentUtils {
    public static final String ACTION_LOGIN = "cylerel.action.LOGIN";

    private LoginIntentUtils() {
    }

    public static boolean isLoginIntent(Intent intent) {
        return intent != null && ACTION_LOGIN.equals(intent.getAction());
    }
}
