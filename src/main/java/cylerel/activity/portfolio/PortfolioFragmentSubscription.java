/*
 * Concrete portfolio subscription for a position-model table that gives a logger name and its own
 * delegate. The delegate is an ExpandedRowSubscription whose column set is the base set plus field
 * U, built on the first request and reused after that.
 */
package cylerel.activity.portfolio;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.SubscriptionHandler;

import fields.FieldIds;
import fields.FieldSet;

public class PortfolioFragmentSubscription extends BasePortfolioSubscription {

    public PortfolioFragmentSubscription(
            PortfolioPositionModel portfolioHost, BaseSubscription.SubscriptionKey key) {
        // The position model is passed on as the base class's PortfolioTableBase argument.
        super(portfolioHost, key);
    }

    @Override
    public String loggerName() {
        return "PortfolioFragmentSubscription";
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return new ExpandedRowSubscription(this) {
            public FieldSet fields = null;

            @Override
            public FieldSet buildColumnSet() {
                // Built only once, so later changes to the inherited column set are not picked up;
                // each later call returns the same FieldSet instance.
                if (fields == null) {
                    fields = new FieldSet(super.buildColumnSet());
                    fields.add(FieldIds.U);
                }
                return fields;
            }

            @Override
            public String createHandlerName() {
                return "PortfolioFragmentSubscription.ExpandedRowSubscription";
            }
        };
    }
}
