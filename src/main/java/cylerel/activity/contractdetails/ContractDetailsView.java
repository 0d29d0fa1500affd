package cylerel.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;

/**
 * A screen that shows a contract's details and opens the contract's other screens (order ticket,
 * exit strategy, option chain ... : ContractDetailsActUtils), starting them itself or through its
 * read-only/read-write switch.
 */
public interface ContractDetailsView {

    Context getContext();

    /** The key of the screen's subscription (handed to the screens it opens). */
    BaseSubscription.SubscriptionKey createSubscriptionKey();

    /** The screen is left for one of its child screens (true) and comes back to it. */
    void childNavigation(boolean child);

    RoRwSwitchLogic roRwSwitchLogic();

    ActivityState states();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
