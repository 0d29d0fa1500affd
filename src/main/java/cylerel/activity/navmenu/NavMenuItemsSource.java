package cylerel.activity.navmenu;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of navigation menu items (the full navigation menu or the account summary menu). The
 * menus showing its items listen to it and refresh when its items change; they are told on the
 * main thread.
 */
public abstract class NavMenuItemsSource {

    /** Told (on the main thread) that the source's items changed, so the menu refreshes. */
    public interface Listener {
        void refresh();
    }

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    /** The items changed: every listener refreshes, on the main thread. */
    protected void notifyItemsChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (Listener l : m_listeners) {
                l.refresh();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(this::notifyItemsChanged);
        }
    }
}
