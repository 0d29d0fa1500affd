package cylerel.shared.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The count shown on the app's badge (unread notifications as the last push said). Listeners
 * (launcher badge, notification bell) hear each change.
 */
public final class BadgeCounter {

    public interface Listener {
        void onBadgeCount(int count);
    }

    private static final CopyOnWriteArrayList<Listener> s_listeners = new CopyOnWriteArrayList<>();
    private static volatile int s_count;

    private BadgeCounter() {
    }

    public static int getCount() {
        return s_count;
    }

    /**
     * Sets the count; negative values count as 0.
     */
    public static void setCount(int count) {
        int value = Math.max(0, count);
        if (value != s_count) {
            s_count = value;
            for (Listener l : s_listeners) {
                l.onBadgeCount(value);
            }
        }
    }

    public static void addListener(Listener listener) {
        s_listeners.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        s_listeners.remove(listener);
    }
}
