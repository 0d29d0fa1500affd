/*
 * Builds a single Intent, with a Context as its only argument.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface ContextIntentFactory {
    Intent intentFor(Context context);
}
