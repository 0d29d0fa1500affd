/*
 * Homepage subscription for a given key that reports the UNSUBSCRIBE_ON_DISCONNECT survival level.
 */
package subscription.ui;

import cylerel.activity.homepage.HomepageSubscriptionBase;
import cylerel.shared.activity.base.BaseSubscription;

public class DisconnectSubscriptionDialog extends HomepageSubscriptionBase {

    public DisconnectSubscriptionDialog(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }
}
