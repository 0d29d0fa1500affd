/*
 * Provides four separate Intents from a Context; AppServices exposes it as getPageIntents.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

public interface MultiIntentFactory {
    Intent intentForFirst(Context context);

    Intent intentForSecond(Context context);

    Intent intentForThird(Context context);

    Intent intentForFourth(Context context);
}
