package cylerel.activity.tradelaunchpad;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The trade launchpad's subscription: the base keeps the records of its recent contracts loaded and
 * subscribed and hands their updates to the fragment; each reload of the list refreshes the
 * fragment's recent panel.
 */
public class TradeLaunchpadSubscription extends RecurringInvestmentPortfolioBase {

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
}
