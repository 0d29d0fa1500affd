/*
 * Keeps one process-wide list of session subscriptions behind a singleton; register adds each
 * object at most once, unregister drops it, and the static clear empties it.
 */
package subscriptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The subscriptions that live for the whole session (e.g. the scanners list); cleared on logout. */
public final class SubscriptionRegistry {

    private static final SubscriptionRegistry INSTANCE = new SubscriptionRegistry();

    private final CopyOnWriteArrayList<Object> subscriptions = new CopyOnWriteArrayList<>();

    private SubscriptionRegistry() {
    }

    public static SubscriptionRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object subscription) {
        subscriptions.addIfAbsent(subscription);
    }

    public void unregister(Object subscription) {
        subscriptions.remove(subscription);
    }

    /**
     * Returns the live list, not a copy; its iterators see a snapshot, so registering during
     * iteration is allowed.
     */
    public List<Object> getSubscriptions() {
        return subscriptions;
    }

    public static void clear() {
        INSTANCE.subscriptions.clear();
    }
}
