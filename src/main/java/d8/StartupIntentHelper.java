package d8;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cylerel.shared.app.AppStartupParamsMgr;

import java.util.Map;

/**
 * Fills the intent that takes the start screen to the login screen.
 */
public final class StartupIntentHelper {
    public static final String EXTRA_MODE_CODE = "cylerel.startup-mode.code";
    public static final String EXTRA_MODE_PARAMS = "cylerel.startup-mode.params";

    private StartupIntentHelper() {
    }

    /** Adds the startup mode's code name and the parameters of the link that started it. */
    public static void putStartupMode(AppStartupParamsMgr.StartupMode mode, Intent loginIntent) {
        loginIntent.putExtra(EXTRA_MODE_CODE, mode.codeName());
        Map<String, String> params = AppStartupParamsMgr.instance().appOpenParams();
        if (params != null && !params.isEmpty()) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : params.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            loginIntent.putExtra(EXTRA_MODE_PARAMS, bundle);
        }
    }

    /** Hands the link the app was opened with, if any, on to the login screen. */
    public static void prepareLogin(Activity context, Intent loginIntent) {
        Intent start = context.getIntent();
        Uri data = start != null ? start.getData() : null;
        if (data != null && loginIntent.getData() == null) {
            loginIntent.setData(data);
        }
    }
}
