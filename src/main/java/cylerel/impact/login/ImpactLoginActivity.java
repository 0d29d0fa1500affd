package cylerel.impact.login;

import android.widget.Toast;

import cylerel.activity.login.LoginActivity;
import cylerel.shared.app.AppStartupParamsMgr;

/**
 * The impact build's login screen. A login that fails while a startup mode (a link) drives the
 * start shows the message here rather than in a dialog.
 */
public class ImpactLoginActivity extends LoginActivity {
    public void showLoginErrorInAppStartupMode(String message, Object error, AppStartupParamsMgr.StartupMode mode) {
        clearPasswordIfNeeded();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
