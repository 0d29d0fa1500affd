/*
 * Keeps one process-wide registry in an insertion-ordered map, guarded by locking on that map, so
 * the order of entries is the order of registration. Registering moves a key to the end and makes
 * that subscription the active one. Releasing removes and destroys it, and if it was active the
 * newest remaining entry takes over. Type lookups scan a snapshot from newest to oldest. The
 * instance methods hand pause, resume and tick to the one installed listener, and resume and tick
 * only go out while the screen flag is set.
 */
package app.login;

import android.util.Log;

import cylerel.activity.quotes.QuotesSubscription;
import cylerel.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ticker.MarketDataRequester;

import accountdata.AccountSummary;
import accountdata.AccountValues;

import combo.ComboSubscription;

import marketdata.MarketDataRecord;

/**
 * The registry of live subscriptions, keyed by BaseSubscription.SubscriptionKey. A screen's
 * subscription is registered here when it is created and found again by its key after the screen
 * is recreated; releasing it removes it. The most recently registered one is the active one.
 * An instance is the platform's lifecycle hook: pause, resume and tick are passed to the listener
 * while the screen is on.
 */
public class AccountSubscriptionKeys {

    /** Called on platform pause, resume and the minute tick. */
    public interface Listener {
        void onPause();

        void onResume();

        void onTick();
    }

    public static final BaseSubscription.SubscriptionKey ACCOUNT_KEY = new BaseSubscription.SubscriptionKey("Account");
    public static final BaseSubscription.SubscriptionKey ACCOUNT = new BaseSubscription.SubscriptionKey("AccountInfo");
    public static final BaseSubscription.SubscriptionKey ORDERS_KEY = new BaseSubscription.SubscriptionKey("Orders");
    public static final BaseSubscription.SubscriptionKey TRADE_DETAILS = new BaseSubscription.SubscriptionKey("TradeDetails");
    public static final BaseSubscription.SubscriptionKey CLOSE_ALL_POSITIONS = new BaseSubscription.SubscriptionKey("CloseAllPositions");
    public static final BaseSubscription.SubscriptionKey fullScreenChart = new BaseSubscription.SubscriptionKey("FullScreenChart");

    /** The key the platform's account listener was added under. */
    public static volatile BaseSubscription.SubscriptionKey accountKey = ACCOUNT_KEY;

    private static final AccountSubscriptionKeys s_instance = new AccountSubscriptionKeys();
    /**
     * Its iteration order is registration order, which lastRegistered and latestOf rely on; every
     * read and write synchronizes on this map.
     */
    private static final Map<BaseSubscription.SubscriptionKey, BaseSubscription> s_subscriptions = new LinkedHashMap<>();
    /**
     * Not volatile: it is read and written only while holding the lock on s_subscriptions.
     */
    private static BaseSubscription s_active;
    /**
     * Starts true, so resume and tick reach the listener before setScreenOn is ever called.
     */
    private static volatile boolean s_screenOn = true;
    private static volatile Listener s_listener;

    public static AccountSubscriptionKeys getInstance() {
        return s_instance;
    }

    // ---- registration

    public static void register(BaseSubscription subscription) {
        if (subscription == null) {
            return;
        }
        synchronized (s_subscriptions) {
            // LinkedHashMap.put on an existing key keeps the key's old position, so removing it
            // first moves it to the end; registering A, B and then A again leaves the order B, A.
            s_subscriptions.remove(subscription.getSubscriptionKey());
            s_subscriptions.put(subscription.getSubscriptionKey(), subscription);
            s_active = subscription;
        }
    }

    public static void add(BaseSubscription subscription) {
        register(subscription);
    }

    public static void registerSubscription(BaseSubscription subscription) {
        register(subscription);
    }

    public static void setSubscription(BaseSubscription subscription) {
        register(subscription);
    }

    public static void subscribe(BaseSubscription subscription) {
        register(subscription);
        subscription.subscribeIfNeeded();
    }

    public static void addListener(BaseSubscription.SubscriptionKey key) {
        // Only records the key; nothing is added to the registry.
        accountKey = key;
    }

    /** Removes the subscription kept under the key and destroys it; returns it, or null. */
    public static BaseSubscription release(BaseSubscription.SubscriptionKey key) {
        if (key == null) {
            return null;
        }
        BaseSubscription removed;
        synchronized (s_subscriptions) {
            removed = s_subscriptions.remove(key);
            // The active subscription is recomputed only when the removed one was active; if the
            // map is now empty it becomes null.
            if (removed != null && removed == s_active) {
                s_active = lastRegistered();
            }
        }
        // destroySubscription runs after the lock is released, so other threads can use the
        // registry during teardown.
        if (removed != null) {
            removed.destroySubscription();
        }
        return removed;
    }

    /** Removes the subscription if it is the one kept under its key, and destroys it. */
    public static void release(BaseSubscription subscription) {
        if (subscription == null) {
            return;
        }
        boolean kept;
        synchronized (s_subscriptions) {
            // Identity check: if a different subscription was registered later under the same key,
            // that one stays registered.
            kept = s_subscriptions.get(subscription.getSubscriptionKey()) == subscription;
            if (kept) {
                s_subscriptions.remove(subscription.getSubscriptionKey());
                if (subscription == s_active) {
                    s_active = lastRegistered();
                }
            }
        }
        // Destroyed even when it was not the kept one, for example when a newer subscription had
        // replaced it under its key.
        subscription.destroySubscription();
    }

    public static void unregister(BaseSubscription subscription) {
        release(subscription);
    }

    public static void clearSubscription(BaseSubscription.SubscriptionKey key) {
        release(key);
    }

    /** Stops the subscription's data; it stays registered, so its screen finds it again. */
    public static void unsubscribe(BaseSubscription subscription) {
        if (subscription != null) {
            subscription.unsubscribeIfSubscribed();
        }
    }

    public static void unsubscribeAll() {
        // Iterates a copy taken under the lock, so the lock is not held during the calls and
        // registry changes made meanwhile don't affect the loop.
        for (BaseSubscription subscription : all()) {
            subscription.unsubscribeIfSubscribed();
        }
    }

    public static void resubscribe() {
        for (BaseSubscription subscription : all()) {
            // Subscriptions that don't allow a retry are left as they are.
            if (subscription.allowsRetry()) {
                subscription.resubscribe();
            }
        }
    }

    // ---- lookup

    public static BaseSubscription find(BaseSubscription.SubscriptionKey key) {
        if (key == null) {
            return null;
        }
        synchronized (s_subscriptions) {
            return s_subscriptions.get(key);
        }
    }

    public static BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    public static BaseSubscription subscriptionFor(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    public static BaseSubscription getActiveSubscription() {
        synchronized (s_subscriptions) {
            return s_active;
        }
    }

    public static BaseSubscription activeSubscription() {
        return getActiveSubscription();
    }

    /** The most recently registered subscription of the given type, or null. */
    public static <T> T latestOf(Class<T> type) {
        List<BaseSubscription> subs = all();
        // Walks from newest to oldest: after registering Quotes q1, Combo c and Quotes q2,
        // latestOf(QuotesSubscription.class) returns q2.
        for (int i = subs.size() - 1; i >= 0; i--) {
            if (type.isInstance(subs.get(i))) {
                return type.cast(subs.get(i));
            }
        }
        return null;
    }

    public static QuotesSubscription quotesSubscription() {
        return latestOf(QuotesSubscription.class);
    }

    public static QuotesSubscription currentQuotesSubscription() {
        return quotesSubscription();
    }

    public static QuotesSubscription getActiveQuotesSubscription() {
        BaseSubscription active = getActiveSubscription();
        // Prefers the active subscription when it is a quotes one, and otherwise falls back to the
        // newest registered quotes subscription.
        return active instanceof QuotesSubscription ? (QuotesSubscription) active : quotesSubscription();
    }

    public static MarketDataRequester tickerStore() {
        return latestOf(MarketDataRequester.class);
    }

    public static ComboSubscription comboSubscription() {
        return latestOf(ComboSubscription.class);
    }

    public static AccountSummary accountSummary() {
        return latestOf(AccountSummary.class);
    }

    public static AccountValues accountValues() {
        return latestOf(AccountValues.class);
    }

    /** The market-data request of one contract (by conid, all exchanges). */
    public static MarketDataRecord marketData(int conId) {
        // Builds a new record on each call and registers nothing; conId 1234 becomes the id
        // "1234", with null as the second argument.
        return new MarketDataRecord(String.valueOf(conId), null);
    }

    private static List<BaseSubscription> all() {
        synchronized (s_subscriptions) {
            return new ArrayList<>(s_subscriptions.values());
        }
    }

    /**
     * The caller must hold the lock on s_subscriptions; it walks the whole map and returns the
     * last entry, or null when the map is empty.
     */
    private static BaseSubscription lastRegistered() {
        BaseSubscription last = null;
        for (BaseSubscription s : s_subscriptions.values()) {
            last = s;
        }
        return last;
    }

    // ---- platform lifecycle

    public static void setScreenOn(boolean screenOn) {
        s_screenOn = screenOn;
    }

    public static void setListener(Listener listener) {
        s_listener = listener;
    }

    public void pause() {
        // Reads the volatile once, so a concurrent setListener(null) between the check and the
        // call can't cause a NullPointerException.
        Listener l = s_listener;
        // Pause is passed on whether the screen is on or off.
        if (l != null) {
            l.onPause();
        }
    }

    public void resume() {
        Listener l = s_listener;
        // While the screen is off the resume is dropped, not deferred.
        if (l != null && s_screenOn) {
            l.onResume();
        }
    }

    public void tick() {
        Listener l = s_listener;
        if (l != null && s_screenOn) {
            try {
                l.onTick();
            } catch (RuntimeException e) {
                Log.e("aTws", "Subscription tick failed", e);
            }
        }
    }
}
