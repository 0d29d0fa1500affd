package intents;

import android.content.Intent;

/**
 * Tells the intents that open the login form (they carry the "cylerel.form.login.ro" extra the
 * start screen sets) from those that bring a startup mode such as an OAuth code.
 */
public final class LoginIntentUtils {
    public static final String EXTRA_LOGIN_FORM = "cylerel.form.login.ro";

    private LoginIntentUtils() {
    }

    public static boolean isLoginIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOGIN_FORM);
    }
}
