/*
 * Receives the outcome of a watchlist save and turns it into a deferred action bound to the same
 * subscription. A message starts a ScannerMessageCallback; a success starts an OpenDetailsCallback
 * that honours collapseOnDone.
 */
package cylerel.activity.quotes;

import cylerel.activity.selectcontract.ResultCallback;

public class WatchlistResultHandler implements ResultCallback {
    public final WatchlistSubscription subscription;
    public final boolean collapseOnDone;

    public WatchlistResultHandler(WatchlistSubscription subscription, boolean collapseOnDone) {
        this.subscription = subscription;
        this.collapseOnDone = collapseOnDone;
    }

    @Override
    public void onMessage(String message) {
        new ScannerMessageCallback(this, message).startAction();
    }

    @Override
    public void onSuccess(Object object) {
        // The success payload is not used.
        new OpenDetailsCallback(this).startAction();
    }
}
