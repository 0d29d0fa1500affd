/*
 * Subscription with no data of its own that records whether an invalidate broadcast arrived while
 * no fragment was attached. The receiver is registered with the app-wide LocalBroadcastManager in
 * the constructor and unregistered in destroy, so each instance keeps receiving until it is
 * destroyed. Subscribe and unsubscribe do nothing.
 */
package app.valredex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.TwsApp;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class ValreDexSubscription extends StatefulSubscriptionActivity {

    /**
     * The shown code only ever sets this to true. Clearing it is left to whoever reads it through
     * getInvalidatedFlag.
     */
    public final AtomicBoolean invalidated = new AtomicBoolean(false);

    public final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while a fragment is bound are ignored.
            if (ValreDexSubscription.this.getFragment() == null) {
                invalidated.set(true);
            }
        }
    };

    public ValreDexSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);

        final TwsApp twsApp = TwsApp.getInstance();
        final Context applicationContext = twsApp.getApplicationContext();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);

        // Registered from the constructor, so it pairs with the unregister in destroy. The action
        // string must match the one the sender broadcasts.
        localBroadcastManager.registerReceiver(invalidateReceiver, new IntentFilter("INVALIDATE_IBKEY_PAGES"));
    }

    @Override
    public void onSubscribe() {
        // noop
    }

    @Override
    public void onUnsubscribe() {
        // noop
    }

    /** Set when the invalidate broadcast arrives while no fragment is bound. */
    public AtomicBoolean getInvalidatedFlag() {
        return invalidated;
    }

    @Override
    public void destroy(ActivityFeatures features) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext());
        // The receiver stops before the base teardown runs.
        localBroadcastManager.unregisterReceiver(invalidateReceiver);

        super.destroy(features);
    }

    @Override
    public String loggerName() {
        return "ValreDexSubscription";
    }
}
