package clarification;

import control.Control;
import control.OrderSide;

import crypto.ContractClarificationOrigin;

import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.util.BaseUIUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import orders.OrderTypeWithFlags;
import orders.TimeInForce;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import utils.ArrayUtils;
import utils.LogUtils;

import app.contract.ConidExchange;

/**
 * Cache for contract clarifications.
 * Every cache entry is a key-value pair, where the key is the concatenation of the token, the origin,
 * the exchange and the order side (plus order type and time in force for the full key), while the value
 * is the clarification's text, or a marker while the request is pending. When a clarification is
 * requested for a given key, the marker is stored to ensure that no redundant request is issued.</br>
 * A timestamp per key is stored and sent with the next request for that key.
 * Waiters are queued per key and the matching ones are notified when the response arrives.
 */
public final class ClarificationCache {

    public static ClarificationCache instance = null;
    /**
     * Values are clarification text, the "CLARIFICATION_REQUESTED" marker while pending, or null
     * after an error.
     */
    public final Map statuses = new HashMap(); // K/V of cached/pending clarifications.
    /**
     * Keyed by the short key, so waiters for different order types or time in force share one list
     * and are told apart by their bound full key.
     */
    public final Map waiters = new HashMap(); // K/List of clarification waiters.
    /**
     * Lazily loaded from settings by loadTimestamps and dropped by reset.
     */
    public JSONObject timestamps = null;

    /** Drops every cached clarification, waiter and timestamp (on disconnect). */
    public synchronized void clear() {
        statuses.clear();
        waiters.clear();
        timestamps = null;
    }

    public static ClarificationCache getInstance() {
        if (instance == null) {
            instance = new ClarificationCache();
        }
        return instance;
    }

    /**
     * Optional parts are appended only when set, so a key without exchange or side is a prefix of
     * every richer key for the same token and origin.
     */
    public final String buildKey(String token, ContractClarificationOrigin origin, OrderSide tickSide, ConidExchange exchange) {
        String key = token + origin.origin();
        if (!ConidExchange.isEmpty(exchange)) {
            key += exchange.getExchange();
        }
        if (OrderSide.isSet(tickSide)) {
            key += tickSide.getValue();
        }
        return key;
    }

    /**
     * Always starts with buildKey's result; recordTimestamp relies on this prefix to clear every
     * full key under a short key.
     */
    public final String buildFullKey(String token, ContractClarificationOrigin origin, OrderSide tickSide, ConidExchange exchange,
                                OrderTypeWithFlags orderType, TimeInForce tif) {
        String key = buildKey(token, origin, tickSide, exchange);
        if (!OrderTypeWithFlags.isDefault(orderType)) {
            key += orderType.getOrderTypeToken().getCode();
        }
        if (tif != null) {
            key += tif;
        }
        return key;
    }

    /**
     * Returns false only when the given clarification item is known and holds no clarification text.
     */
    public boolean isNotPending(String token, ContractClarificationOrigin origin) {
        return isRequestable(token, origin, OrderSide.NONE, null, null, null);
    }

    public boolean isRequestable(String token, ContractClarificationOrigin origin, OrderSide tickSide, OrderTypeWithFlags orderType, ConidExchange exchange, TimeInForce tif) {
        final String key = buildFullKey(token, origin, tickSide, exchange, orderType, tif);
        // True when the key is absent or holds any non-null value, the pending marker included;
        // only a key set to null gives false.
        return !statuses.containsKey(key) || statuses.get(key) != null;
    }

    // Clears the cached texts for the key and stores the current time for it.
    public void recordTimestamp(String token, ContractClarificationOrigin origin, OrderSide tickSide, ConidExchange exchange) {
        final String key = buildKey(token, origin, tickSide, exchange);
        // An exact match clears just that entry; otherwise every entry whose key starts with the
        // short key is cleared.
        if (statuses.containsKey(key)) {
            statuses.remove(key);
        } else {
            for (Iterator it = statuses.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((String) entry.getKey()).startsWith(key)) {
                    // Removing through the iterator is allowed during the entrySet loop.
                    it.remove();
                }
            }
        }

        AppSettings settings = UserPersistentStorage.getSettings();
        // Without a storage no timestamp is kept, and requests then send 0.
        if (settings != null) {
            JSONObject timestamps = loadTimestamps(settings);
            try {
                timestamps.put(key, System.currentTimeMillis());
            } catch (JSONException ex) {
                LogUtils.logErrorWithCause("Error during adding new timestamp.", ex);
            }
            // The map is persisted even when the put failed, so earlier timestamps are written
            // back unchanged.
            settings.setLastUser(timestamps.toString());
        }
    }

    public final JSONObject loadTimestamps(AppSettings settings) {
        if (timestamps != null) {
            return timestamps;
        }

        String oldTimestamps = settings.getAppVersion();

        try {
            // A missing or empty stored value, or one that fails to parse, starts an empty map, so
            // every key then reads 0.
            timestamps = (StringUtils.isNotEmpty(oldTimestamps)) ? new JSONObject(oldTimestamps) : new JSONObject();
        } catch (JSONException e) {
            LogUtils.logErrorWithCause("Error during parsing unParsedTimestamp", e);
            timestamps = new JSONObject();
        }

        return timestamps;
    }

    /**
     * Request a clarification for the given contract and type
     * If the item is cached, the handler is immediately invoked, otherwise the request is dispatched.<br/>
     * Client code (UI) can register a request waiter by passing an instance of {@link ClarificationWaiter}
     * in order to be notified upon completion of the request.<br/>
     * While a request for the same full key is pending, the waiter is queued instead of issuing
     * another request.<br/>
     * The clients needs to remember to remove itself from the queue. {@link ClarificationCache#removeWaiter(String, ContractClarificationOrigin, OrderSide, ConidExchange, ClarificationWaiter)}
     *
     * @param token The contract full name
     * @param tickSide The order side to receive clarification for
     * @param callback The clarification waiter, which receives the clarification text
     */
    public void requestClarification(final String token, final ContractClarificationOrigin origin, final OrderSide tickSide,
                                     final OrderTypeWithFlags orderType, final ConidExchange exchange, final TimeInForce tif, ClarificationWaiter callback) {
        // The short key addresses the waiter list; the full key addresses the cached status.
        final String key = buildKey(token, origin, tickSide, exchange);
        final String fullKey = buildFullKey(token, origin, tickSide, exchange, orderType, tif);

        if (statuses.containsKey(fullKey)) {
            String status = (String) statuses.get(fullKey);
            // A null status after an error also lands here, so the waiter gets null from the cache
            // and no new request is made until the entry changes or reset runs.
            if (!"CLARIFICATION_REQUESTED".equals(status)) {
                callback.onResult(token, status, true);
            } else {
                List handlers = waiters.containsKey(key) ? (List) waiters.get(key) : new ArrayList();
                // Same-instance check keeps a waiter from being queued twice for one pending
                // request.
                List filteredWaiters = ArrayUtils.filter(handlers, given -> isSameWaiterRef(callback, (WeakReference) given));

                if (filteredWaiters.isEmpty()) {
                    ClarificationWaiter.bindKey(callback, fullKey);
                    handlers.add(new WeakReference(callback));
                }
                waiters.put(key, handlers);
            }
        } else {
            // Stored before the request goes out, so a second call for the same full key queues
            // instead of sending again.
            statuses.put(fullKey, "CLARIFICATION_REQUESTED");

            List handlers = waiters.containsKey(key) ? (List) waiters.get(key) : new ArrayList();
            // notifyWaiter matches on this bound full key, not on the list it sits in.
            ClarificationWaiter.bindKey(callback, fullKey);
            // Held weakly so the cache does not keep UI objects alive; cleared references are
            // skipped when notifying.
            handlers.add(new WeakReference(callback));
            waiters.put(key, handlers);

            long lastTimestamp = 0L;
            AppSettings settings = UserPersistentStorage.getSettings();
            if (settings != null) {
                // 0 when no timestamp was recorded for this key.
                lastTimestamp = loadTimestamps(settings).optLong(key, 0L);
            }

            ClarificationCallback jsonCallback = new ClarificationCallback() {
                @Override
                public void onError(String errorMessage) {
                    // Both paths post to the UI thread before touching statuses and waiters, which
                    // are plain HashMaps.
                    BaseUIUtil.postToUi(() -> handleError(fullKey, token, key, errorMessage));
                }

                @Override
                public void onResponse(ClarificationResponse response) {
                    BaseUIUtil.postToUi(() -> storeResponse(response, fullKey, token, key));
                }

                public final void storeResponse(ClarificationResponse response, String fullKey, String token, String key) {
                    String text = response.getText();
                    statuses.put(fullKey, text);
                    notifyWaiter(token, key, fullKey, text);
                }

                public final void handleError(String fullKey, String token, String key, String errorMessage) {
                    // Null marks the key as failed; isRequestable then returns false for it.
                    statuses.put(fullKey, null);
                    notifyWaiter(token, key, fullKey, null);
                    LogUtils.logError("Contract clarification request failed: " + errorMessage);
                }
            };

            Control.getInstance().requestPriceData(token, origin, lastTimestamp, tickSide, orderType, exchange, tif, jsonCallback);
        }
    }

    /**
     * Request a clarification for the given token with {@link OrderSide#NONE}.
     * If respective clarification data is already cached, handler is immediately invoked, otherwise the request is dispatched.<br/>
     * See {@link #requestClarification(String, ContractClarificationOrigin, OrderSide, OrderTypeWithFlags, ConidExchange, TimeInForce, ClarificationWaiter)}
     */
    public void requestDefault(String token, ContractClarificationOrigin origin, ClarificationWaiter callback) {
        requestClarification(token, origin, OrderSide.NONE, null, null, null, callback);
    }

    public final void notifyWaiter(String token, String key, String fullKey, String result) {
        // Every live waiter whose bound key equals the full key is called and removed; the list
        // for the short key is dropped once empty, so waiters for other full keys stay queued.
        List handlers = (List) waiters.get(key);
        if (LogUtils.hasItems(handlers)) {
            for (Object weak : new ArrayList(handlers)) {
                final ClarificationWaiter waiter = (ClarificationWaiter) ((WeakReference) weak).get();
                if (waiter != null && StringUtils.isEqual(fullKey, ClarificationWaiter.keyOf(waiter))) {
                    handlers.remove(weak);
                    waiter.onResult(token, result, false);
                }
            }
            if (handlers.isEmpty()) {
                waiters.remove(key);
            }
        }
    }

    /**
     * Removes a clarification request waiter, in order to avoid memory leaks
     *
     * @param token The contract full name
     * @param tickSide The order side to remove, {@link OrderSide#NONE} to remove a default clarification
     * @param callback The waiter to be removed
     */
    public void removeWaiter(String token, ContractClarificationOrigin origin, OrderSide tickSide, ConidExchange exchange, ClarificationWaiter callback) {
        final String key = buildKey(token, origin, tickSide, exchange);
        List handlers = (List) waiters.get(key);
        if (LogUtils.hasItems(handlers)) {
            // Matching is by instance identity; references already cleared never match and stay in
            // the list.
            List targetToRemove = ArrayUtils.filter(handlers, (given) -> isSameWaiter(callback, (WeakReference) given));
            if (LogUtils.hasItems(targetToRemove)) {
                handlers.removeAll(targetToRemove);
            }
        }
    }

    public static boolean isSameWaiterRef(ClarificationWaiter callback, WeakReference given) {
        return callback == given.get();
    }

    public static boolean isSameWaiter(ClarificationWaiter callback, WeakReference given) {
        return callback == given.get();
    }

    /**
     * Clears the cached clarifications and waiters; timestamps are reloaded from storage on next use.
     */
    public void reset() {
        // Pending responses that arrive after this call store their text again and find no waiter
        // to notify.
        waiters.clear();
        statuses.clear();
        timestamps = null;
    }

    public static abstract class ClarificationWaiter {

        /**
         * Empty until bindKey runs, so an unbound waiter never matches a full key in notifyWaiter.
         */
        public String key = "";

        public void onResult(String token, String text, boolean fromCache) {}

        public static void bindKey(ClarificationWaiter waiter, String key) {
            waiter.setKey(key);
        }

        public static String keyOf(ClarificationWaiter waiter) {
            return waiter.getKey();
        }

        public final void setKey(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

}
