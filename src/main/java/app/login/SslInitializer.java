/*
 * Assigns the inherited sslInitializer field a callback that, when run, looks up the main
 * subscription's activity and calls its initUseSsl on that activity's UI thread if it is a
 * BaseMainLoginActivity.
 */
package app.login;

import android.app.Activity;

import cylerel.activity.login.BaseMainLoginActivity;
import cylerel.shared.app.SslSupport;

public abstract class SslInitializer extends SslSupport {
    /**
     * Installs the callback that starts SSL setup on the login activity's UI thread.
     */
    public static void installSslInitializer() {
        sslInitializer = new Runnable() {
            @Override
            public void run() {
                Activity activity = AccountSession.getInstance().getMainSubscription().activity();
                // Any other activity type, or null, fails instanceof, so the callback then does
                // nothing.
                if (activity instanceof BaseMainLoginActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseMainLoginActivity) activity).initUseSsl();
                        }
                    });
                }
            }
        };
    }
}
