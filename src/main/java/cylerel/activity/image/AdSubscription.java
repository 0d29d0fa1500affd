package cylerel.activity.image;

import cylerel.shared.activity.base.BaseSubscription;
import utils.LogUtils;

/**
 * The subscription of a paged ad image screen (BaseAdImageActivity): it asks for the ad browser
 * whose images the screen shows. The app has no ad service, so no browser ever comes.
 */
public abstract class AdSubscription extends BaseSubscription {

    public AdSubscription(SubscriptionKey key) {
        super(key);
    }

    /** Asks the ad service for the ad browser; without an ad service there is none to get. */
    public void requestAdBrowser() {
        LogUtils.logWarning(getClass().getSimpleName() + ".requestAdBrowser: no ad service, no ad browser");
    }
}
