package cylerel.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.preference.Preference;

import cylerel.activity.debug.DebugPanelActivity;

/**
 * The hidden way into the debug screens: a preference of the login options ("debug key") or five
 * taps in the navigation menu open the debug panel, a list of the debug screens.
 */
public class DebugHotKeys {

    /** Title and fragment class of each debug screen. */
    public static final String[][] SCREENS = {
            {"Tooltips", "cylerel.activity.debug.TestFragment2"},
            {"Connection log", "cylerel.activity.debug.WebSocketFragment"},
    };

    public static volatile boolean s_initialized;

    public static void init() {
        s_initialized = true;
    }

    /** The preference opens the debug panel when tapped. */
    public static void bindDebugKey(Preference preference, Activity activity) {
        if (preference == null) {
            throw new IllegalStateException("no debug key preference");
        }
        preference.setOnPreferenceClickListener(p -> {
            openPanel(activity);
            return true;
        });
    }

    /** Shows the list of debug screens; the one picked opens in the debug panel activity. */
    public static void openPanel(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = SCREENS[i][0];
        }
        new AlertDialog.Builder(activity)
                .setTitle("Debug")
                .setItems(titles, (dialog, which) -> activity.startActivity(screenIntent(activity, which)))
                .show();
    }

    public static Intent screenIntent(Activity activity, int index) {
        Intent intent = new Intent(activity, DebugPanelActivity.class);
        intent.putExtra(DebugPanelActivity.EXTRA_TITLE, SCREENS[index][0]);
        intent.putExtra(DebugPanelActivity.EXTRA_FRAGMENT, SCREENS[index][1]);
        return intent;
    }
}
