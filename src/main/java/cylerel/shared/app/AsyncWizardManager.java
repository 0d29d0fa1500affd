/*
 * Holds at most one pending wizard and shows it on the current activity once a posted check finds
 * an activity, a live connection, and an activity that allows async wizards.
 */
package cylerel.shared.app;

import android.app.Activity;

import control.Control;
import cylerel.activity.base.AsyncActivityHost;
import toast.AsyncWizard;
import notification.WizardHandler;

public class AsyncWizardManager implements WizardHandler {

    public final AsyncHost host;
    /**
     * Single slot guarded by this object's monitor; a newer wizard replaces one not yet shown.
     */
    public AsyncWizard pendingWizard;

    public AsyncWizardManager(final AsyncHost host) {
        this.host = host;
    }

    /**
     * Set pending wizard and schedule its display.
     * */
    @Override public void setPendingWizard(final AsyncWizard wizard) {
        synchronized (this) {
            pendingWizard = wizard;
        }
        scheduleWizardCheck();
    }

    /**
     * Show pending wizard.
     * */
    @Override public void showWizard(final Activity activity) {
        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost)activity).allowAsyncWizard()) {
            final AsyncWizard wizard;
            synchronized (this) {
                wizard = pendingWizard;
            }
            // Display happens outside the lock; the slot is cleared only if it still holds the
            // same wizard, so one set meanwhile is kept for the next check.
            if (wizard != null) {
                ((AsyncActivityHost)activity).showAsyncWizard(wizard);
                synchronized (this) {
                    if (pendingWizard == wizard) {
                        pendingWizard = null;
                    }
                }
            }
        }
    }

    public final void scheduleWizardCheck() {
        host.post(new Runnable() {
            @Override public void run() {
                checkWizard();
            }
        });
    }

    public final void checkWizard() {
        if (host.activity() != null && Control.getInstance().isConnected()) {
            showWizard(host.activity());
        }
    }
}
