package cylerel.activity.portfolio;

import android.os.Bundle;

import cylerel.activity.liveorders.OrdersFragment;
import cylerel.shared.activity.base.BaseSubscription;

import orderlist.OrderHolder;
import orderlist.OrderListAdapter;

/**
 * The portfolio's Orders page (BasePortfolioContainerFragment.createPageFragment): the account's
 * live orders in a PortfolioOrdersAdapter (sorted as the user's portfolio orders sort says), kept
 * current by a PortfolioOrdersSubscription. It sets no title: the portfolio's stays.
 */
public class PortfolioOrdersPageFragment extends OrdersFragment implements PortfolioOrdersAdapter.LocalSearchListener {

    /** The page lists the orders of all contracts. */
    @Override
    public PortfolioOrdersSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new PortfolioOrdersSubscription(null, key);
    }

    @Override
    public OrderListAdapter createAdapter(OrderHolder model) {
        return new PortfolioOrdersAdapter(this, model, this);
    }

    @Override
    public String currentLocalSearchText() {
        Bundle args = getArguments();
        String text = args != null ? args.getString("cylerel.selectcontract.local_search_text") : null;
        return text != null ? text : "";
    }

    @Override
    public boolean isLocalSearchModeEnabled() {
        return ((PortfolioOrdersSubscription) getOrCreateSubscription()).getViewState().getLocalSearchMode();
    }
}
