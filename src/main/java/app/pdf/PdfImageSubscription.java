/*
 * Image subscription whose display-flag reset clears the persisted intro-shown setting, and whose
 * getResult yields null.
 */
package app.pdf;

import cylerel.activity.image.ImageSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.PersistentConfig;

import java.io.IOException;

import images.ImageResult;

public class PdfImageSubscription extends ImageSubscription
{
    public PdfImageSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public void resetDisplayFlag() {
        PersistentConfig.instance.setPdfIntroShown(false);
    }

    @Override
    public ImageResult getResult() {
        final IOException error = ImageResult.ERROR;
        return null;
    }
}
