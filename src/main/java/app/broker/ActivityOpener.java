/*
 * Declares two ways to open a screen from an activity, both reporting through an
 * ActivityUpgradeCallback: by OrderPredicate, or by activity class.
 */
package app.broker;

import android.app.Activity;

import utils.OrderPredicate;

import cylerel.shared.activity.base.ActivityUpgradeCallback;

public interface ActivityOpener {
    void openWithOptions(Activity activity, OrderPredicate type, ActivityUpgradeCallback callback);

    void openClass(Activity activity, Class cls, ActivityUpgradeCallback callback);
}
