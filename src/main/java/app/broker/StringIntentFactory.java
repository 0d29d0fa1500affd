/*
 * Builds an Intent from a Context and one string; AppServices.getNavigator exposes it.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface StringIntentFactory {
    Intent intentFor(Context context, String localHost);
}
