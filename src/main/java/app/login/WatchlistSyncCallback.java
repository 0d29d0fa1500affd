/*
 * Turns a Runnable into a watchlist sync listener: onSyncFinished runs the action whatever syncOk
 * and unsyncedData report, so the login continues even after a failed sync.
 */
package app.login;

import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

/**
 * Callback for watchlist sync
 */
public class WatchlistSyncCallback extends WatchlistToCcpStorageMgr.SyncListener {
    private final Runnable action;
    private final LoginStep2Task step;

    public WatchlistSyncCallback(final LoginStep2Task step, final Runnable action) {
        this.step = step;
        this.action = action;
    }

    /**
     * Runs the action
     */
    @Override
    public void onSyncFinished(boolean syncOk, boolean unsyncedData) {
        action.run();
    }
}
