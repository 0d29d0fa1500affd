package cylerel.activity.tradelaunchpad;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.portfolio.PortfolioTotalsManager;
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase;
import cylerel.shared.activity.base.BaseSubscription;
import portfolio.Partition;
import portfolio.PartitionAllocationDataAdapter;

/**
 * The trade launchpad's subscription: the base keeps the records of its recent contracts loaded and
 * subscribed and hands their updates to the fragment; each reload of the list refreshes the
 * fragment's recent panel. While a fragment is bound, the account's portfolio totals are followed
 * for its daily P&L.
 */
public class TradeLaunchpadSubscription extends RecurringInvestmentPortfolioBase implements PortfolioTotalsManager.PortfolioTotalsListener {

    public TradeLaunchpadSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void refreshRows() {
        ActivityFeatures fragment = getBoundFragment();
        if (fragment instanceof TwsTradeLaunchpadFragment) {
            ((TwsTradeLaunchpadFragment) fragment).onRecentListUpdated();
        }
    }

    @Override
    public void onFragmentBound(ActivityFeatures fragment) {
        super.onFragmentBound(fragment);
        PortfolioTotalsManager.addListener(this, java.util.EnumSet.of(PartitionAllocationDataAdapter.DAILY_PNL, PartitionAllocationDataAdapter.DAILY_PNL_PCT));
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        PortfolioTotalsManager.removeListener(this);
        super.onFragmentUnbound(fragment);
    }

    @Override
    public void onTotalsUpdated(Partition partition) {
        runOnUi(() -> {
            if (getBoundFragment() instanceof TwsTradeLaunchpadFragment) {
                ((TwsTradeLaunchpadFragment) getBoundFragment()).onPortfolioTotals(partition);
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
}
