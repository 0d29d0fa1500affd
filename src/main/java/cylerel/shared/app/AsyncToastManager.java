/*
 * Collects toasts pushed from elsewhere and shows them as snackbars on the current activity.
 * Enqueueing posts a check through the host; the check runs only with an activity and a live
 * connection, and that activity must allow async toasts.
 */
package cylerel.shared.app;

import android.app.Activity;

import control.Control;
import cylerel.activity.base.AsyncActivityHost;
import toast.AsyncToast;
import notification.ToastHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AsyncToastManager implements ToastHandler {

    /**
     * Guarded by its own monitor; toasts stay here until an activity that allows them takes them.
     */
    final public List pendingToasts = new ArrayList();
    final public AsyncHost host;

    public AsyncToastManager(final AsyncHost host) {
        this.host = host;
    }

    public final void checkToasts() {
        if (host.activity() != null && Control.getInstance().isConnected()) {
            showToast(host.activity());
        }
    }

    public final void scheduleToastCheck() {
        host.post(new Runnable() {
            @Override public void run() {
                checkToasts();
            }
        });
    }

    @Override public void showToast(final Activity activity) {
        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost)activity).allowAsyncToast()) {
            synchronized (pendingToasts) {
                // Shows all queued toasts in order, then empties the queue under the same lock.
                for (final Iterator it = pendingToasts.iterator(); it.hasNext();) {
                    ((AsyncActivityHost)activity).showAsyncToastSnackbar((AsyncToast) it.next());
                }
                pendingToasts.clear();
            }
        }
    }

    @Override public void enqueueToast(final AsyncToast toast) {
        synchronized (pendingToasts) {
            pendingToasts.add(toast);
        }
        scheduleToastCheck();
    }

    @Override public void clear() {
        synchronized (pendingToasts) {
            pendingToasts.clear();
        }
        // The check posted after clearing has nothing left to show.
        scheduleToastCheck();
    }
}
