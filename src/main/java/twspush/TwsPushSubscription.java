package twspush;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.ui.table.TableListFragment;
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

    /** The list's table is bound with the page, so a row kept open across recreation is opened again. */
    @Override
    public void onFragmentBound(ActivityFeatures fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).bindTable();
        }
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).unbindTable();
        }
    }

    @Override
    public String loggerName() {
        return "TwsPushSubscription";
    }
}
