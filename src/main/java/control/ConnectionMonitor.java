package control;

import java.util.List;
import com.connection.connect.ConnectListener;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection's state as screens follow it (Control.connectionMonitor()): listeners are told when
 * the connection comes up or drops; isActive() = a connect listener keeps the session (a login runs
 * or is kept), so a logout must go through it.
 */
public final class ConnectionMonitor {
    private final Control control;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    ConnectionMonitor(Control control) {
        this.control = control;
    }

    public void addListener(StateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive() {
        ConnectListener l = control.connectListener;
        return l != null && l.isActive();
    }

    /** The connection came up or dropped. */
    void onStateChanged() {
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }
}
