/*
 * Holds one list per subscription type in a static concurrent map shared by all callers until
 * reset empties it.
 */
package subscriptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Subscription lists received this session, by subscription type; reset on logout. */
public final class SubscriptionCache {

    private static final Map<String, Object> LISTS = new ConcurrentHashMap<>();

    private SubscriptionCache() {
    }

    public static Object get(String type) {
        return type == null ? null : LISTS.get(type);
    }

    public static void put(String type, Object list) {
        // A null type or list is ignored, since ConcurrentHashMap rejects null keys and values.
        if (type != null && list != null) {
            LISTS.put(type, list);
        }
    }

    public static void reset() {
        LISTS.clear();
    }
}
