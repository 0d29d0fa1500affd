package cylerel.impact.transactionhistory;

import cylerel.activity.liveorders.OrdersFragment;
import cylerel.activity.liveorders.ValreDexFragment;
import cylerel.activity.trades.BaseTradesFragment;
import cylerel.impact.trades.ImpactTradesFragment;

/**
 * The impact app's transaction history: the orders/trades pages of ValreDexFragment (what the
 * other app shows in its place, see TwsPlatformBridge.valreDexFragment()), with the impact
 * orders and trades lists as those pages.
 */
public class ImpactTransactionHistoryFragment extends ValreDexFragment {
    private ImpactOrdersFragment m_impactOrders;
    private ImpactTradesFragment m_impactTrades;

    /** The impact orders page, made once with this fragment's arguments, its subscription started. */
    @Override
    public OrdersFragment ordersFragment() {
        if (m_impactOrders == null) {
            m_impactOrders = new ImpactOrdersFragment();
            m_impactOrders.setArguments(getArguments());
            m_impactOrders.creatorActivity(creatorActivity());
            m_impactOrders.getOrCreateSubscription();
        }
        return m_impactOrders;
    }

    /** The impact trades page, made once with this fragment's arguments, its subscription started. */
    @Override
    public BaseTradesFragment tradesFragment() {
        if (m_impactTrades == null) {
            m_impactTrades = new ImpactTradesFragment();
            m_impactTrades.setArguments(getArguments());
            m_impactTrades.creatorActivity(creatorActivity());
            m_impactTrades.getOrCreateSubscription();
        }
        return m_impactTrades;
    }
}
