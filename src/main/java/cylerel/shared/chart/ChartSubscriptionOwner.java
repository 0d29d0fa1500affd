/*
 * Gives access to a replaceable order subscription, the lifecycle-delegating base activity and the
 * chart subscription.
 */
package cylerel.shared.chart;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;

import subscription.OrderSubscription;

public interface ChartSubscriptionOwner {

    OrderSubscription getSubscription();

    LifecycleDelegatingActivity getBaseActivity();

    void setSubscription(OrderSubscription subscription);

    ChartSubscription getChartSubscription();

}
