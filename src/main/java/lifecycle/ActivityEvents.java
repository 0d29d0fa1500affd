/*
 * Calls each listener in the list with the shown activity, in list order. A CopyOnWriteArrayList
 * iterates over a snapshot, so changes to the list during a broadcast do not disturb the loop.
 */
package lifecycle;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners which screen the logged in session shows.
 */
public final class ActivityEvents {
    public interface Listener {
        void onActivityShown(Activity activity);
    }

    private static final CopyOnWriteArrayList<Listener> s_listeners = new CopyOnWriteArrayList<>();

    private ActivityEvents() {
    }

    public static void onActivityShown(Activity activity) {
        for (Listener l : s_listeners) {
            l.onActivityShown(activity);
        }
    }
}
