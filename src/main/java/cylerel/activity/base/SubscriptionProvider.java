package cylerel.activity.base;

import cylerel.shared.activity.base.BaseSubscription;

/**
 * This interface defines a contract for a base activity or fragment that provides access to a subscription object.
 */
public interface SubscriptionProvider {

    /**
     * Same signature as ActivityFeatures.getSubscription, so one class can satisfy both.
     */
    BaseSubscription getSubscription();

}
