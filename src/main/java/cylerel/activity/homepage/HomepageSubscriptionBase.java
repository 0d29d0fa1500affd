package cylerel.activity.homepage;

import cylerel.shared.activity.base.BaseSubscription;

/** Base of the home screen's subscriptions (and dialogs shown over it), keyed like any subscription. */
public abstract class HomepageSubscriptionBase extends BaseSubscription {

    public HomepageSubscriptionBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
}
