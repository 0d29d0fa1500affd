package cylerel.shared.activity.orders;

import java.util.HashMap;
import java.util.Map;

/**
 * The order ticket values last entered per contract (conidEx) in this session, so a ticket
 * reopened for the same contract can start from them; dropped on logout (BaseClient).
 */
public final class OrderEntryCache {
    private static final Map<String, OrderDataParcelable> s_entries = new HashMap<>();

    private OrderEntryCache() {
    }

    public static void put(String conidEx, OrderDataParcelable data) {
        synchronized (s_entries) {
            s_entries.put(conidEx, data);
        }
    }

    public static OrderDataParcelable get(String conidEx) {
        synchronized (s_entries) {
            return s_entries.get(conidEx);
        }
    }

    public static void clear() {
        synchronized (s_entries) {
            s_entries.clear();
        }
    }
}
