/*
 * Subscription of the option expiration list. It links its portfolio host back to itself on
 * construction and hands subscription handling to an ExpandedRowSubscription delegate.
 */
package cylerel.activity.exercise;

import cylerel.activity.portfolio.BasePortfolioSubscription;
import cylerel.activity.portfolio.PortfolioTableBase;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.SubscriptionHandler;

/**
 * Subscription of the option expiration list: its data (an ExpirationDataProvider, made here
 * when none is given) follows the subscription.
 */
public class ExpirationSubscription extends BasePortfolioSubscription {

    public ExpirationSubscription(PortfolioTableBase dataProvider, BaseSubscription.SubscriptionKey key) {
        super(dataProvider, key);
        // When null is passed, a new provider with no adapter becomes the host.
        if (dataProvider == null) {
            setPortfolioHost(new ExpirationDataProvider(null));
        }
        // Runs in both cases, so the host always points back to this subscription.
        getPortfolioHost().setSubscription(this);
    }

    public PortfolioTableBase dataProvider() {
        return getPortfolioHost();
    }

    @Override
    public String loggerName() {
        return "ExpirationSubscription";
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return new ExpandedRowSubscription(this);
    }
}
