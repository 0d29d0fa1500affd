package cylerel.activity.image;

import cylerel.shared.activity.base.BaseSubscription;

import images.ImageResult;

/**
 * The subscription of an intro image screen: it supplies the screen's image result and can reset
 * the stored "intro shown" flag so that the intro counts as not shown again.
 */
public abstract class ImageSubscription extends BaseSubscription {

    public ImageSubscription(SubscriptionKey key) {
        super(key);
    }

    /** Clears the stored flag that the intro was shown. */
    public abstract void resetDisplayFlag();

    /** The image the screen shows; null while none can be supplied. */
    public abstract ImageResult getResult();
}
