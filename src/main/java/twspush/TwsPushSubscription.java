package twspush;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import pushmessages.PushMessageStore;

/**
 * Subscription of the TWS push messages screen: the messages come from the process-wide store
 * that the push service fills.
 */
public class TwsPushSubscription extends StatefulSubscriptionActivity {

    public TwsPushSubscription(SubscriptionKey key) {
        super(key);
    }

    public PushMessageStore getMessageStore() {
        return PushMessageStore.getInstance();
    }

    @Override
    public String loggerName() {
        return "TwsPushSubscription";
    }
}
