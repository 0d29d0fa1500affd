/*
 * Provides one Intent for a Context; AppServices exposes it as getNotifier.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface LaunchIntentProvider {
    Intent intentFor(Context context);
}
