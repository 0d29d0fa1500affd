/*
 * Deferred action that shows a message returned from a watchlist save. When the subscription's
 * fragment is a QuotesFromScannerFragment, the text is shown there as a non-success snackbar.
 */
package cylerel.activity.quotes;

import android.app.Activity;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

public class ScannerMessageCallback extends StatefulSubscriptionActivity.ActionState {

    public final WatchlistResultHandler handler;
    public final String message;

    public ScannerMessageCallback(WatchlistResultHandler handler, String message) {
        // The handler's subscription is the enclosing instance of this ActionState.
        handler.subscription.super();
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void performAction(Activity activity) {
        showMessage((BaseActivity) activity);
    }

    public void showMessage(BaseActivity activity) {
        // For any other fragment, or none, no message is shown, but the state is still cleared
        // below.
        if (handler.subscription.getFragment() instanceof QuotesFromScannerFragment) {
            ((QuotesFromScannerFragment) handler.subscription.getFragment()).showSnackBar(message, false);
        }
        clearCurrentState();
    }
}
