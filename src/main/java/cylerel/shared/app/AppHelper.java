package cylerel.shared.app;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.lang.ref.WeakReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broker.ContextAction;
import cylerel.shared.persistent.MiscUrlStorage;
import cylerel.shared.util.ValueConsumer;

/**
 * What waits for the login to finish (LoginSubscription.finishLogin): an action queued for after the
 * login, and the full-auth request (the RO->RW switch's pending intent or callback, kept by BaseClient).
 */
public final class AppHelper {
    private static final AppHelper INSTANCE = new AppHelper();

    private ContextAction pendingAction;
    private WeakReference<Context> fullAuthContext;

    public static AppHelper instance() {
        return INSTANCE;
    }

    /** Queues an action to run once the login has finished (replaces one queued before). */
    public synchronized void setPendingAction(ContextAction action) {
        pendingAction = action;
    }

    /** The queued action, taken (one-shot); null when none. */
    public synchronized ContextAction pendingAction() {
        ContextAction action = pendingAction;
        pendingAction = null;
        return action;
    }

    /** A full-auth procedure (RoRwSwitchLogic.startFullAuthProcedure) started on this screen waits for the login. */
    public synchronized void onFullAuthStarted(Context context) {
        fullAuthContext = context != null ? new WeakReference<>(context) : null;
    }

    public synchronized boolean isFullAuthRunning() {
        return fullAuthContext != null && fullAuthContext.get() != null;
    }

    /** Ends the waiting full auth: its pending request goes to the screen it was started on. */
    public void resumeFullAuth() {
        Context context;
        synchronized (this) {
            context = fullAuthContext != null ? fullAuthContext.get() : null;
            fullAuthContext = null;
        }
        if (context == null) {
            return;
        }
        Pair request = fullAuthRequest();
        if (request.first != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast((Intent) request.first);
        } else if (request.second != null) {
            ((ContextAction) request.second).run(context);
        }
    }

    /**
     * The queued full-auth request, taken (one-shot): (intent to broadcast, null) or (null, the action
     * to run); both null when none.
     */
    public Pair fullAuthRequest() {
        Pair pending = BaseClient.getInstance().getPendingIntentPair();
        final ValueConsumer callback = (ValueConsumer) pending.second;
        ContextAction action = callback == null ? null : callback::accept;
        return new Pair<>(pending.first, action);
    }

    /** The SSO address used when the server sends no DAM SSO link (the server's misc urls). */
    public String defaultSsoUrl() {
        return MiscUrlStorage.getMiscUrl("dam_sso");
    }
}
