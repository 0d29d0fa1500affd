package app.broker;

import android.app.Activity;

/**
 * Launches from an Activity with one string argument; a plain Context is not accepted.
 */
public interface ActivityLauncher {
    void launch(Activity activity, String arg);
}
