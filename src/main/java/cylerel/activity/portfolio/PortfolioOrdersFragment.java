package cylerel.activity.portfolio;

import cylerel.activity.liveorders.OrdersFragment;

/**
 * The Orders page of the orders and trades screen (ValreDexFragment): the live orders list, told
 * when the screen leaves its search and when the global search is entered from it.
 */
public class PortfolioOrdersFragment extends OrdersFragment {

    /**
     * The screen left its search (its arguments no longer name a contract or search text): the
     * orders of all contracts are shown again, with the saved show-all setting.
     */
    public void onExitFromSearch() {
        onShowAllSwitch(false);
        changeConidEx(null);
    }

    /** The global search was opened from this page. */
    public void onValreDexGlobalSearchEntered() {
        logger().log(".onValreDexGlobalSearchEntered", true);
    }
}
