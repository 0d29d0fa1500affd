package app.login;

import android.app.Activity;

import app.broker.AppServices;

import cylerel.shared.web.WebAppOptions;

/**
 * Where the app goes once logged in: a web app asked for before the login (setPendingWebApp)
 * opens over the current screen; it is opened once.
 */
public final class LoginNavigation {

    private static volatile WebAppOptions s_pendingWebApp;

    private LoginNavigation() {
    }

    public static void setPendingWebApp(WebAppOptions options) {
        s_pendingWebApp = options;
    }

    /** Runs on the UI thread after a successful login. */
    public static void onLoggedIn() {
        WebAppOptions pending = s_pendingWebApp;
        s_pendingWebApp = null;
        Activity activity = AppServices.isInitialized() ? AppServices.getTopActivity() : null;
        if (pending != null && activity != null) {
            activity.startActivity(AppServices.getRouter().intentForWebPage(activity, pending));
        }
    }
}
