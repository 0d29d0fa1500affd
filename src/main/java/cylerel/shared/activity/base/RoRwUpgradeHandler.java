package cylerel.shared.activity.base;

import android.content.Context;
import android.content.Intent;

/**
 * Handles an RO->RW upgrade intent.
 *
 * @see cylerel.shared.activity.base.RoRwSwitchLogic
 */
public interface RoRwUpgradeHandler {

    /**
     * Applies the upgrade intent.
     *
     * @param activity context in which the upgrade will be applied.
     * @param intent   upgrade intent.
     * @return true if the upgrade intent was handled.
     */
    boolean handleRoRwIntent(Context activity, Intent intent);
}
