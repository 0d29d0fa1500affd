/*
 * Fragment contract that recurring-investment subscriptions cast their bound fragment to, giving
 * data refresh and the position counter callback.
 */
package cylerel.activity.portfolio;

import cylerel.activity.base.ActivityFeatures;

import oca.OcaFragmentCallbacks;

public interface PortfolioRecurringHost extends ActivityFeatures, OcaFragmentCallbacks {
    void updateRecurringInvestmentData();

    RecurringInvestmentPortfolioBase.CounterCallback getCounterCallback();
}
