/*
 * Lets a screen say whether it needs its creator activity, and receive that activity.
 */
package cylerel.activity.base;

import android.app.Activity;

public interface CreatorActivityAware {

    boolean requireCreatorActivity();

    void creatorActivity(Activity activity);
}
