/*
 * Builds an Intent from a Context alone; OrderCancelConfirmation extends this type.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface IntentFactory {
    Intent intentFor(Context context);
}
