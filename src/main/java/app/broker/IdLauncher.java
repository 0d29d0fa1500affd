package app.broker;

import android.content.Context;

/**
 * Launches from a context with an int code; reached through getSubscriptionNavigator.
 */
public interface IdLauncher {
    void launch(Context context, int code);
}
