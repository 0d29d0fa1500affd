package cylerel.activity.image;

import cylerel.shared.activity.base.BaseSubscription;

/**
 * The subscription of the About screen (AboutActivity): the paged ad images of a BaseAdImageActivity,
 * kept under the screen's subscription key.
 */
public class AboutSubscription extends AdSubscription {

    public AboutSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
}
