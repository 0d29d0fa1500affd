package cylerel.activity.image;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.BaseTwsPlatform;

import java.lang.reflect.Method;

/**
 * The start screen's subscription: it follows the platform start.
 * State 1: the platform is not ready yet (the start screen then asks for it to be started);
 * state 2: the platform is ready (PLATFORM_READY arrived), so the launch can continue.
 * Each change is reported to the bound activity's onStateChange(int) while it is resumed; the
 * activity replays the current state itself on every resume. It outlives a recreated activity.
 */
public class Subscription extends BaseSubscription {
    public static final String PLATFORM_READY = "cylerel.app.service.PLATFORM_READY";

    private volatile int m_state;
    private BroadcastReceiver m_readyReceiver;

    /** No startup subscription (yet): the platform counts as not ready; nothing is followed. */
    public static final Subscription EMPTY = new Subscription(new SubscriptionKey("startup.none"), 1);

    private Subscription(SubscriptionKey key, int state) {
        super(key);
        m_state = state;
    }

    public Subscription(SubscriptionKey key) {
        super(key);
        if (BaseTwsPlatform.isReady()) {
            m_state = 2;
        } else {
            m_state = 1;
            listenForPlatformReady();
        }
    }

    public int getState() {
        return m_state;
    }

    private void listenForPlatformReady() {
        final Application app = BaseTwsPlatform.s_app;
        if (app == null) {
            Log.e("aTws", "Startup subscription created before the application");
            return;
        }
        m_readyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                m_readyReceiver = null;
                runOnUi(() -> setState(2));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(m_readyReceiver, new IntentFilter(PLATFORM_READY));
        // The platform may have become ready between the check in the constructor and the
        // registration above.
        if (BaseTwsPlatform.isReady()) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(m_readyReceiver);
            m_readyReceiver = null;
            m_state = 2;
        }
    }

    public void setState(int state) {
        if (m_state == state) {
            return;
        }
        m_state = state;
        Activity a = activity();
        if (a != null && isResumed()) {
            notifyStateChange(a, state);
        }
    }

    /** Calls the activity's onStateChange(int), which start screens declare. */
    public static void notifyStateChange(Activity activity, int state) {
        try {
            Method m = activity.getClass().getMethod("onStateChange", int.class);
            m.invoke(activity, state);
        } catch (NoSuchMethodException e) {
            Log.w("aTws", activity.getClass().getSimpleName() + " has no onStateChange(int)");
        } catch (ReflectiveOperationException e) {
            Log.e("aTws", "onStateChange(" + state + ") failed", e);
        }
    }

    @Override
    public void onDestroy() {
        Application app = BaseTwsPlatform.s_app;
        if (m_readyReceiver != null && app != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(m_readyReceiver);
            m_readyReceiver = null;
        }
        super.onDestroy();
    }
}
