/*
 * Declares two calls: one asks whether an activity can upgrade, the other reports changes to its
 * upgrade state.
 */
package cylerel.shared.activity.base;

import android.app.Activity;

public interface ActivityUpgradeCallback {
    boolean canUpgrade(Activity activity);

    void onUpgradeStateChanged(Activity activity, boolean upgrading);
}
