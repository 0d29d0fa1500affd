package cylerel.shared.app;

import android.app.Activity;
import android.app.Dialog;

import java.util.LinkedList;

import dialogs.BaseTwsDialog;
import messages.AsyncNotifyMessage;
import notification.DialogHandler;

/**
 * Shows the notices the server sends while the app runs (async notify messages) as dialogs, one
 * at a time and in arrival order, on the host's current activity. A notice waits while no
 * activity is shown; a notice whose activity goes away is shown again on the next one.
 */
public class AsyncNotifyManager implements DialogHandler {

    public final AsyncHost host;
    public final LinkedList<AsyncNotifyMessage> pending = new LinkedList<>();
    public AsyncNotifyMessage currentMessage;
    public BaseTwsDialog currentDialog;

    public AsyncNotifyManager(AsyncHost host) {
        this.host = host;
    }

    @Override
    public void addNotify(AsyncNotifyMessage message) {
        synchronized (pending) {
            pending.add(message);
        }
        host.post(() -> showDialog(host.activity()));
    }

    @Override
    public Dialog getDialog() {
        return currentDialog;
    }

    @Override
    public void showDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || (currentDialog != null && currentDialog.isShowing())) {
            return;
        }
        AsyncNotifyMessage message;
        synchronized (pending) {
            message = pending.poll();
        }
        if (message == null) {
            return;
        }
        currentMessage = message;
        currentDialog = new BaseTwsDialog(activity, message.getText(), null, 0, 0, BaseTwsDialog.NO_BUTTON, null, null, () -> {
            currentDialog = null;
            currentMessage = null;
            showDialog(host.activity());
        });
        currentDialog.show();
    }

    @Override
    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
        BaseTwsDialog d = currentDialog;
        currentDialog = null;
        currentMessage = null;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    /** The activity goes away: its notice is put back first in line for the next activity. */
    @Override
    public void dismissDialog(Activity activity) {
        BaseTwsDialog d = currentDialog;
        if (d != null && d.getOwnerActivity() == activity) {
            AsyncNotifyMessage message = currentMessage;
            currentDialog = null;
            currentMessage = null;
            if (message != null) {
                synchronized (pending) {
                    pending.addFirst(message);
                }
            }
            d.setOnDismissListener(null);
            d.dismiss();
        }
    }
}
