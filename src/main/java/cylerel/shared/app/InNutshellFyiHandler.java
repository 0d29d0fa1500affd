/*
 * Tracks whether an FYI item is waiting and decides when to open it. Status messages set
 * lastStatus, refresh the FYI counter dialog and, when an item is pending and the client is not
 * paused, run checkAndShowFyi. Login completion sets flags that make the next check drop the
 * pending item, and sends an FYI check request whose value depends on whether the last login lies
 * within the session window. The three boolean flags are guarded by lock; lastStatus is not.
 */
package cylerel.shared.app;

import android.app.Activity;

import app.broker.AppServices;
import control.Control;
import fields.AccountFields;
import cylerel.shared.fyi.FyiDialogs;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import messages.FyiStatus;
import messages.BaseRequest;
import ui.FyiExempt;
import utils.Feature;
import utils.Features;
import utils.LogUtils;

public class InNutshellFyiHandler {

    /**
     * Request of type "u" whose header writes message type "F".
     */
    static public class FyiOrderRequest extends BaseRequest {
        public FyiOrderRequest() {
            super("u");
        }

        @Override public void writeHeader(final StringBuffer data) {
            AccountFields.MESSAGE_TYPE.append(data, "F");
        }

        /**
         * toCheck becomes a single FYI_CHECK byte: 1 when true, 0 when false.
         */
        static public FyiOrderRequest create(final boolean toCheck) {
            final FyiOrderRequest result = new FyiOrderRequest();

            result.initialize();
            result.addField(AccountFields.FYI_CHECK.valueOf(
                    new byte []
                            {toCheck ? (byte)0x1 : 0x0}));
            return result;
        }
    }

    /**
     * Monitor for fyiPending, loggedIn and reconnecting; lastStatus is written outside it.
     */
    public final Object lock = new Object();
    public boolean loggedIn = false;
    public boolean fyiPending = false;
    public boolean reconnecting = false;
    public int lastStatus = -1; //if no status has arrived yet, we'll not make any assuptions on the state of fyi

    static public void notifyFyiCounter() {
        if (AppServices.isInitialized()) {
            final FyiDialogs fyiCounter = AppServices.getFyiCenter();
            if (fyiCounter != null) {
                fyiCounter.showDialog( AppServices.getTopActivity() );
            }
        }
    }

    public void resetState() {
        lastStatus = -1;
        synchronized (lock) {
            fyiPending = false;
            loggedIn = false;
            reconnecting = false;
        }
    }

    public int getFyiStatus() {
        return lastStatus;
    }

    public boolean checkFyi(final Activity activity) {
        return checkAndShowFyi(activity, false);
    }

    public final boolean checkAndShowFyi(final Activity activity, final boolean fyiPendingExpected) {

        // On an FyiExempt activity the item stays pending instead of being shown there.
        final boolean reallyProcessed = (activity instanceof FyiExempt);
        final FyiDialogs dialogs = AppServices.isInitialized() ? AppServices.getFyiCenter() : null;

        boolean show = false;
        synchronized (lock) {
            if (fyiPendingExpected) {
                fyiPending = true;
            }

            // Right after login, during a reconnect, or while an FYI screen is on top, the pending
            // item is dropped and all three flags are reset.
            if (fyiPending && (loggedIn || reconnecting || isFyiActivity(activity))) {
                fyiPending = false;
                loggedIn = false;
                reconnecting = false;
            }

            // Clears the flag before showing, so a second check does not open the item twice.
            if (fyiPending && dialogs != null && activity != null && !reallyProcessed) {
                fyiPending = false;
                show = true;
            }
        }
        if (dialogs != null && show) {
            final Feature d = Features.QUIET_MODE;
            // With quiet mode available and enabled, nothing opens and false is returned; the
            // pending flag is already cleared, so the item is not retried.
            if (!d.isAvailable() || !d.isEnabled()) {
                dialogs.openPendingFyi(activity);
                return true;
            }
        }
        return false;
    }

    public void onFyiStatusReceived(final FyiStatus status) {
        lastStatus = status.getStatus();
        notifyFyiCounter();

        // Passing true marks the item pending even if no earlier flag was set.
        if (status.isPending() && !BaseClient.getInstance().isPaused()) {
            checkAndShowFyi(AppServices.getTopActivity(), true /* fyi pending expected */);
        }
    }

    /*
    returns true (reconnecting) while the last login lies within the fyi session timeout;
    once the timeout has passed, the current time is stored and false is returned
     */
    public final boolean isSessionExpired() {
        boolean isSessionExpired = false;
        final Control ctrl = Control.getInstance();

        // Stays 0 without settings, which makes diff exceed any positive timeout, so the method
        // returns false.
        long lastLoginTime = 0; //last time user successfully logged in, millis
        final AppSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            // The last login time in millis is read through getCacheSize.
            lastLoginTime = settings.getCacheSize();

        } else {
            LogUtils.logWarning("%% InNutshellFyiCounterHandler no UserPersistentStorage");
        }

        final long now = System.currentTimeMillis();
        final long diff = now - lastLoginTime;
        // Example: session type 0 gives 3600 s; a login 1,800,000 ms ago is within 3,600,000 ms,
        // so the method returns true. A negative session type never expires.
        final int fyiSessionTimeout = (ctrl.getSessionType() == 0) ? 3600 /*1h as default*/ : ctrl.getSessionType();
        isSessionExpired = (fyiSessionTimeout > 0) && (diff > fyiSessionTimeout * 1000L);
        LogUtils.logInfo("lastLoginTime=" + lastLoginTime + "; now=" + now
                + "; diff=" + diff + "; fyiSessionTimeout=" + fyiSessionTimeout + "sec; "
                + " reconnecting=" + !isSessionExpired);
        if (isSessionExpired && settings != null) {
            // Storing now means a call within the next timeout returns true again.
            settings.setSyncInterval(now);
        }
        return !isSessionExpired;
    }

    public boolean onLoginComplete(final boolean isLogedIn) {
        synchronized (lock) {
            this.loggedIn = isLogedIn;
            // Reconnecting only when a read-only session is pending and no auto-logout is.
            this.reconnecting = Control.getInstance().isReadOnlyPending() && !AutoLogoutMgr.isAutoLogoutPending();

        }
        final boolean sessionActive = isSessionExpired();
        // FYI_CHECK is 1 while within the session window and 0 once it has passed.
        final FyiOrderRequest oreq = FyiOrderRequest.create( sessionActive );
        Control.getInstance().sendMessage(oreq, null);
        return sessionActive;
    }

    /*
    used to check if the topActivity is one of the fyi screens
     */
    public final boolean isFyiActivity(final Activity topActivity) {
        // Returns false when there is no activity or services are not initialized; otherwise it
        // compares class names with the router's FYI list and detail activities.
        if (topActivity == null || !AppServices.isInitialized()) {
            return false;
        }
        final Class[] fyiActivityClasses = new Class[] {AppServices.getRouter().getFyiListActivityClass(), AppServices.getRouter().getFyiDetailActivityClass()};
        final String topActivityClassName = topActivity.getClass().getName();
        for (int i = 0; i < fyiActivityClasses.length; i++) {
            if (fyiActivityClasses[i].getName().equals(topActivityClassName)) {
                return true;
            }
        }
        return false;
    }
}
