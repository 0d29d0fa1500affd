package cylerel.shared.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import util.LogSink;
import utils.TaggedLogger;

/**
 * The model side of a screen. A subscription outlives its activity or fragment (it is kept by
 * its SubscriptionKey while the screen is recreated): the screen binds to it when it starts and
 * unbinds when it stops; the subscription subscribes to its data while the screen is resumed and
 * unsubscribes when it is paused.
 *
 * The screen drives it through attachActivity/resumeActivity/pauseActivity/detachActivity (and
 * the fragment counterparts); subclasses react through the hooks (bind/unbind, onSubscribe/
 * onUnsubscribe, onActivityAttached, onFragmentBound, ...).
 */
public abstract class BaseSubscription {

    /** How long a subscription is kept around. */
    public enum SurvivalLevel {
        /** Kept until it is explicitly removed (login, account). */
        KEEP_FOREVER,
        /** Kept while its screen may come back; dropped when the connection goes. */
        UNSUBSCRIBE_ON_DISCONNECT,
        /** Dropped with its screen. */
        DESTROY_WITH_SCREEN
    }

    /**
     * Identifies a subscription so a recreated screen finds the one it had. A key made with a
     * parent key is scoped under that parent ("parent/name").
     */
    public static class SubscriptionKey implements Serializable {
        public static final char SEPARATOR = '/';
        /** The key of the login subscription. */
        public static final SubscriptionKey LOGIN = new SubscriptionKey("Login");

        public final String m_key;

        public SubscriptionKey(String key) {
            m_key = key == null ? "" : key;
        }

        public SubscriptionKey(String key, SubscriptionKey parent) {
            this(parent == null ? key : parent.asString() + SEPARATOR + key);
        }

        /** The key of a screen's numbered subscription ("key/index"). */
        public SubscriptionKey(String key, int index) {
            this(key + SEPARATOR + index);
        }

        /** The key of the index-th child named key under parent (as BaseFragment.createSubscriptionKeyImpl makes it). */
        public SubscriptionKey(String key, SubscriptionKey parent, int index) {
            this(key + "#" + index, parent);
        }

        public SubscriptionKey(SubscriptionKey other) {
            this(other == null ? null : other.asString());
        }

        public String asString() {
            return m_key;
        }

        /** A number for the key, the same for equal keys (passed in intents as an index). */
        public int id() {
            return m_key.hashCode();
        }

        public int getIndex() {
            return id();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof SubscriptionKey && m_key.equals(((SubscriptionKey) o).m_key);
        }

        @Override
        public int hashCode() {
            return m_key.hashCode();
        }

        @Override
        public String toString() {
            return m_key;
        }
    }

    /** The key a subscription is created with, as handed to createSubscription by the screen. */
    public static class SubscriptionConfig extends SubscriptionKey {
        public SubscriptionConfig(SubscriptionKey key) {
            super(key);
        }

        public SubscriptionConfig(String key) {
            super(key);
        }
    }

    /** A subscription of a screen that has no data of its own. */
    public static class EmptySubscription extends BaseSubscription {
        public EmptySubscription() {
            super(new SubscriptionKey("EMPTY"), true);
        }

        @Override
        public String loggerName() {
            return "EmptySubscription";
        }

        /** Shared by every screen without data: never destroyed with one of them. */
        @Override
        public SurvivalLevel survivalLevel() {
            return SurvivalLevel.KEEP_FOREVER;
        }
    }

    public static final BaseSubscription EMPTY = new EmptySubscription();
    public static final BaseSubscription NULL_SUBSCRIPTION = EMPTY;
    public static final BaseSubscription NO_SUBSCRIPTION = EMPTY;

    public static SubscriptionKey keyFor(Activity activity) {
        return new SubscriptionKey(activity.getClass().getName());
    }

    public static SubscriptionKey keyFor(Class<?> clazz) {
        return new SubscriptionKey(clazz.getName());
    }

    public final SubscriptionKey m_key;
    /** When false the startup mode has to be checked before the screen may use it. */
    public final boolean m_canSkipStartupModeCheck;
    public final Handler m_uiHandler = new Handler(Looper.getMainLooper());

    public volatile WeakReference<Activity> m_activity = new WeakReference<>(null);
    public volatile ActivityFeatures m_fragment;
    public volatile boolean m_bound;
    public volatile boolean m_resumed;
    public volatile boolean m_subscribed;
    public volatile boolean m_ignoreSubscribeRequest;
    public volatile boolean m_destroyed;
    public volatile boolean m_handlerSet;
    public LogSink m_logger;

    public BaseSubscription(Activity activity) {
        this(keyFor(activity), false);
        m_activity = new WeakReference<>(activity);
    }

    public BaseSubscription(SubscriptionKey key) {
        this(key, true);
    }

    public BaseSubscription(SubscriptionKey key, boolean canSkipStartupModeCheck) {
        m_key = key != null ? key : new SubscriptionKey(getClass().getName());
        m_canSkipStartupModeCheck = canSkipStartupModeCheck;
    }

    // ---- identity and logging

    public SubscriptionKey getSubscriptionKey() {
        return m_key;
    }

    public SubscriptionKey key() {
        return m_key;
    }

    private final java.util.List<BaseSubscription> m_childSubscriptions = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Subscriptions of sheets shown over this screen that delegated to it, so they live as long as it does. */
    public java.util.List<BaseSubscription> getChildSubscriptions() {
        return m_childSubscriptions;
    }

    public void addSubscription(BaseSubscription child) {
        if (!m_childSubscriptions.contains(child)) {
            m_childSubscriptions.add(child);
        }
    }

    public boolean canSkipStartupModeCheck() {
        return m_canSkipStartupModeCheck;
    }

    /** Name the log lines of this subscription are tagged with. */
    public String loggerName() {
        return getClass().getSimpleName();
    }

    public LogSink getLogger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
        }
        return m_logger;
    }

    public LogSink logger() {
        return getLogger();
    }

    public SurvivalLevel getSurvivalLevel() {
        return survivalLevel();
    }

    /** By default a subscription goes with its screen; long-lived ones say otherwise. */
    public SurvivalLevel survivalLevel() {
        return SurvivalLevel.DESTROY_WITH_SCREEN;
    }

    // ---- what is bound

    public Activity activity() {
        WeakReference<Activity> ref = m_activity;
        return ref != null ? ref.get() : null;
    }

    public Activity getActivity() {
        return activity();
    }

    public ActivityFeatures getFragment() {
        return m_fragment;
    }

    public ActivityFeatures fragment() {
        return m_fragment;
    }

    public ActivityFeatures getBoundFragment() {
        return m_fragment;
    }

    public ActivityFeatures boundFragment() {
        return m_fragment;
    }

    /** The bound fragment, or the activity when it has the features itself. */
    public ActivityFeatures activityFeatures() {
        return getActivityFeatures();
    }

    public ActivityFeatures getActivityFeatures() {
        ActivityFeatures f = m_fragment;
        if (f != null) {
            return f;
        }
        Activity a = activity();
        return a instanceof ActivityFeatures ? (ActivityFeatures) a : null;
    }

    /** Who receives the data: the bound fragment, else the bound activity. */
    public Object subscriber() {
        ActivityFeatures f = m_fragment;
        if (f != null) {
            return f;
        }
        return activity();
    }

    public boolean isBound() {
        return m_bound;
    }

    /** Active from creation until setActive(false) (its screen was replaced) or its end; not the same as resumed. */
    public volatile boolean m_active = true;

    public boolean isActive() {
        return m_active && !m_destroyed;
    }

    /** An inactive subscription (its screen was replaced) stops its subscriptions; subclasses keep more state. */
    public void setActive(boolean active) {
        m_active = active;
        if (!active) {
            unsubscribeIfSubscribed();
        }
    }

    public boolean isResumed() {
        return m_resumed;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    /** Ready to show: bound to a live activity. */
    public boolean isReady() {
        Activity a = activity();
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    // ---- threads

    public void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            m_uiHandler.post(r);
        }
    }

    public void runOnMainThread(Runnable r) {
        runOnUi(r);
    }

    /** Runs the task on the UI thread only while an activity is bound. */
    public void runOnActivity(Runnable r) {
        Activity a = activity();
        if (a != null) {
            a.runOnUiThread(r);
        } else {
            getLogger().log(".runOnActivity skipped: no activity bound");
        }
    }

    // ---- driven by the activity

    /** The activity was created with (or recreated for) this subscription. */
    public final void attachActivity(Activity a) {
        m_activity = new WeakReference<>(a);
        m_destroyed = false;
        onActivityAttached(a);
    }

    /** The activity became visible: bind to it and subscribe. */
    public final void resumeActivity(Activity a) {
        m_activity = new WeakReference<>(a);
        m_bound = true;
        setHandlerAndInit(true);
        bind(a);
        m_resumed = true;
        onActivityResumed(a);
        onResumed();
        onResume();
        subscribeIfNeeded();
    }

    /** The activity went to the background: unsubscribe and unbind. */
    public final void pauseActivity(Activity a) {
        m_resumed = false;
        unsubscribeIfSubscribed();
        onActivityPaused(a);
        onPause();
        onPaused();
        unbind(a);
        m_bound = false;
    }

    /** The activity is destroyed; with finishing it is gone for good. */
    public final void detachActivity(Activity a, boolean finishing) {
        detach(a);
        onActivityDetached(a);
        releaseHandler(a);
        if (activity() == a) {
            m_activity = new WeakReference<>(null);
        }
        if (finishing) {
            destroySubscription();
        }
    }

    // ---- driven by the fragment

    /** The fragment's subscription from its create on; the fragment tells it onFragmentAttached once its views exist. */
    public final void attachFragment(ActivityFeatures f) {
        m_fragment = f;
        m_destroyed = false;
        if (f.getActivity() != null) {
            m_activity = new WeakReference<>(f.getActivity());
        }
    }

    public final void resumeFragment(ActivityFeatures f) {
        m_fragment = f;
        if (f.getActivity() != null) {
            m_activity = new WeakReference<>(f.getActivity());
        }
        m_bound = true;
        setHandlerAndInit(true);
        preBind(f);
        bindFragment(f);
        m_resumed = true;
        onResumed();
        onResume();
        subscribeIfNeeded();
    }

    public final void pauseFragment(ActivityFeatures f) {
        m_resumed = false;
        unsubscribeIfSubscribed();
        onPause();
        onPaused();
        unbindFragment(f);
        postUnbind(f);
        m_bound = false;
    }

    public final void detachFragment(ActivityFeatures f, boolean removing) {
        onFragmentDetached(f);
        onFragmentDestroyed(f);
        if (m_fragment == f) {
            m_fragment = null;
        }
        Activity a = f.getActivity();
        releaseHandler(a);
        if (removing) {
            onFragmentRemoved(f);
            destroy(f);
            destroySubscription();
        }
    }

    // ---- subscribing

    /** The next resume does not subscribe (a collapse is passing through this screen). */
    public void ignoreSubscribeRequest() {
        m_ignoreSubscribeRequest = true;
    }

    public final void subscribeIfNeeded() {
        if (m_ignoreSubscribeRequest) {
            m_ignoreSubscribeRequest = false;
            getLogger().log(".subscribe ignored once");
            return;
        }
        if (!m_subscribed && !m_destroyed && isSubscriptionAllowed()) {
            m_subscribed = true;
            subscribe();
        }
    }

    /** Whether the data may be asked for now: subscribeIfNeeded skips the subscribe when not. */
    public boolean isSubscriptionAllowed() {
        return true;
    }

    /** Whether the registry's resubscribe (AccountSubscriptionKeys.resubscribe, after a reconnect) runs this one again. */
    public boolean allowsRetry() {
        return true;
    }

    public final void unsubscribeIfSubscribed() {
        if (m_subscribed) {
            m_subscribed = false;
            unsubscribe();
        }
    }

    /** Subscribes again (data source changed). */
    public void resubscribe() {
        unsubscribeIfSubscribed();
        if (m_resumed) {
            subscribeIfNeeded();
            onResubscribed();
        }
    }

    /** Hook: the subscription has been subscribed again by resubscribe. */
    public void onResubscribed() { }

    /** Ends the subscription for good: unsubscribes and releases what it holds. */
    public final void destroySubscription() {
        if (m_destroyed) {
            return;
        }
        unsubscribeIfSubscribed();
        m_destroyed = true;
        onDestroy();
    }

    // ---- hooks

    /** Starts getting the data. By default: onSubscribe. */
    public void subscribe() {
        onSubscribe();
    }

    /** Stops getting the data. By default: onUnsubscribe. */
    public void unsubscribe() {
        onUnsubscribe();
    }

    public void onSubscribe() {
        onSubscribeRequest();
    }

    public void onUnsubscribe() {
        onUnsubscribeRequest();
    }

    public void onSubscribeRequest() {
        onSubscriptionStart();
    }

    public void onUnsubscribeRequest() {
        onSubscriptionStop();
    }

    public void onSubscriptionStart() {
        onActivate();
    }

    public void onSubscriptionStop() {
        onDeactivate();
    }

    public void onActivate() { }

    public void onDeactivate() { }

    public void onResumed() { }

    public void onPaused() { }

    /** The screen is resumed (after onResumed). */
    public void onResume() { }

    /** The screen is pausing (before onPaused). */
    public void onPause() { }

    public void onDestroy() { }

    public void bind(Activity a) {
        bindActivity(a);
    }

    public void unbind(Activity a) {
        unbindActivity(a);
    }

    public void detach(Activity a) { }

    public void bindActivity(Activity a) { }

    public void unbindActivity(Activity a) { }

    public void bindFragment(ActivityFeatures f) {
        onFragmentBound(f);
    }

    public void unbindFragment(ActivityFeatures f) {
        onFragmentUnbound(f);
    }

    public void onFragmentBound(ActivityFeatures f) {
        if (f instanceof BaseFragment) {
            onFragmentBound((BaseFragment) f);
        }
    }

    public void onFragmentUnbound(ActivityFeatures f) {
        if (f instanceof BaseFragment) {
            onFragmentUnbound((BaseFragment) f);
        }
    }

    /** onFragmentBound for a BaseFragment. */
    public void onFragmentBound(BaseFragment f) { }

    public void onFragmentUnbound(BaseFragment f) { }

    public void preBind(ActivityFeatures f) { }

    public void postUnbind(ActivityFeatures f) { }

    public void onActivityAttached(Activity a) { }

    public void onActivityDetached(Activity a) { }

    public void onActivityResumed(Activity a) { }

    public void onActivityPaused(Activity a) { }

    public void onFragmentAttached(ActivityFeatures f) {
        if (f instanceof BaseFragment) {
            onFragmentAttached((BaseFragment) f);
        }
    }

    public void onFragmentDetached(ActivityFeatures f) {
        if (f instanceof BaseFragment) {
            onFragmentDetached((BaseFragment) f);
        }
    }

    /** onFragmentAttached for a BaseFragment. */
    public void onFragmentAttached(BaseFragment f) { }

    public void onFragmentDetached(BaseFragment f) { }

    public void onFragmentDestroyed(ActivityFeatures f) { }

    public void onFragmentRemoved(ActivityFeatures f) { }

    public void destroy(ActivityFeatures f) { }

    /** The UI handler becomes usable (true) or not (false) for this subscription. */
    public void setHandlerAndInit(boolean set) {
        m_handlerSet = set;
    }

    public void releaseHandler(Activity a) {
        m_handlerSet = false;
    }

    public static Fragment asFragment(ActivityFeatures f) {
        return f != null ? f.getFragment() : null;
    }

    @Override
    public String toString() {
        return loggerName() + "[" + m_key + "]";
    }
}
