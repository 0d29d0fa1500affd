/*
 * Launches from a Context with one string extra; AppServices.getLauncher exposes it.
 */
package app.broker;

import android.content.Context;

public interface StringLauncher {
    void launch(Context context, String extra);
}
