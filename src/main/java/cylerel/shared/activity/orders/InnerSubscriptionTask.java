/*
 * A cancelable progress state of the presenter's activity. On start it requests decision makers
 * and hands over a ReloadRunnable bound to itself, which later dismisses this state and subscribes
 * the owning OrderSubscription to its order rules.
 */
package cylerel.shared.activity.orders;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import orders.DecisionMakers;

public class InnerSubscriptionTask extends StatefulSubscriptionActivity.CancelableState {
    public final OrderSubscription outer;

    public InnerSubscriptionTask(OrderSubscription outer, OrderBaseActivity presenter) {
        presenter.super();

        this.outer = outer;
    }

    @Override
    public void onStart() {
        DecisionMakers.INSTANCE.requestDecisionMakers(new ReloadRunnable(this));
    }

}
