/*
 * Holds a scan response and, when performed on an activity, opens the quotes-from-scanner screen
 * for it or shows an empty-result message through the owning subscription.
 */
package cylerel.activity.ccpcloud;

import android.app.Activity;
import android.content.Intent;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.quotes.QuotesFromScannerActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.util.RequestCodes;

import strings.ResourceStrings;

import scanner.ScanResponse;

public class ScannerResultsAction extends StatefulSubscriptionActivity.ActionState
{
    public final ScannersLibraryWebAppSubscription owner;
    public final ScanResponse data;

    public ScannerResultsAction(ScannersLibraryWebAppSubscription subscription, ScanResponse data) {
        // ActionState is an inner class of StatefulSubscriptionActivity, so the subscription is
        // passed as its enclosing instance through the qualified super call.
        subscription.super();
        this.owner = subscription;
        this.data = data;
    }

    @Override
    public void performAction(Activity activity) {
        // The activity must be a BaseActivity, or the cast throws.
        startQuotesFromScanner((BaseActivity) activity);
    }

    public void startQuotesFromScanner(BaseActivity activity) {
        Intent intent = QuotesFromScannerActivity.createStartIntent(activity, data, true);
        // A null intent means the scan gave nothing to show.
        if (intent != null) {
            activity.startActivityForResult(intent, RequestCodes.QUOTES_FROM_SCANNER_REQUEST);
        } else {
            owner.showMessage(ResourceStrings.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
        }
        // The current state is cleared on both branches, so each action runs once.
        clearCurrentState();
    }

}
