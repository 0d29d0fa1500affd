package alerts;

import java.util.concurrent.CopyOnWriteArrayList;

import android.util.Log;

import commands.Command;
import messages.AccountMessage;

/**
 * Hands the alerts the server pushes to the registered listeners (Control.registerAlertListener).
 * It is the standing handler of the alert messages, so it never finishes.
 */
public class AlertProcessor implements Command {
    private final CopyOnWriteArrayList<AlertListener> m_listeners = new CopyOnWriteArrayList<>();

    public void addListener(AlertListener listener) {
        if (listener != null) {
            m_listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void onMessage(AccountMessage message) {
        for (AlertListener listener : m_listeners) {
            listener.onAlert(message);
        }
    }

    @Override
    public void onError(String error) {
        Log.w("AlertProcessor", "alert error: " + error);
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
