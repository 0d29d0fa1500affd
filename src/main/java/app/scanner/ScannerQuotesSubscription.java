/*
 * Ties a market scanner's quote stream to a scanner activity's lifecycle. Subscribing refreshes
 * the scanner; unsubscribing or releasing the activity stops it. Binding and unbinding attach or
 * detach the activity's table before handing over to the base class. Row expansion is served by an
 * ExpandedRowSubscription created as the delegate, and errors are logged and passed to the bound
 * activity, if there is one.
 */
package app.scanner;

import android.app.Activity;

import cylerel.activity.scanners.ScannerActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.SubscriptionHandler;

import java.util.Arrays;

import app.login.AccountSubscriptionKeys;

import scannercore.MarketScanner;
import scannercore.SubscriptionOwner;

import utils.LogUtils;

public class ScannerQuotesSubscription extends LifecycleDelegatingActivity implements SubscriptionOwner {

    private MarketScanner scanner;

    /**
     * Registers with the account keys here and again on every subscribe.
     */
    public ScannerQuotesSubscription(MarketScanner scannerDetails, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        scanner = scannerDetails;
        AccountSubscriptionKeys.register(this);
    }

    @Override
    public ExpandedRowSubscription getExpandedSubscription() {
        // The cast holds because createDelegate returns an ExpandedRowSubscription.
        return (ExpandedRowSubscription)getDelegate();
    }

    @Override
    public MarketScanner getScanner() {
        return scanner;
    }

    @Override
    public void releaseHandler(Activity activity) {
        // Each lifecycle override casts to ScannerActivity, so these must only receive that
        // activity type.
        releaseActivity((ScannerActivity)activity);
    }

    @Override
    public void onActivityUnbound(Activity activity) {
        unbindActivity((ScannerActivity)activity);
    }

    @Override
    public void onActivityBound(Activity activity) {
        bindActivity((ScannerActivity)activity);
    }

    @Override
    public void onSubscribe() {
        // The scanner is refreshed before the base subscribe runs.
        scanner.refresh();

        super.onSubscribe();

        AccountSubscriptionKeys.register(this);
        LogUtils.logWithFlag("Scanner quotes subscribed", true);
    }

    @Override
    public void onResubscribed() {
        super.onResubscribed();

        ScannerActivity activity = (ScannerActivity)activity();
        if (activity != null) {
            activity.resubscribed();
        }
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();

        // The scanner is stopped only after the base unsubscribe has completed.
        scanner.stop();
        LogUtils.logWithFlag("Scanner quotes unsubscribed", true);
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return new ExpandedRowSubscription(this);
    }

    @Override
    public void onError(String[] errors) {
        LogUtils.logError("Failed to receive scanner quotes!" + Arrays.toString(errors));
        ScannerActivity activity = (ScannerActivity)activity();
        if (activity != null) {
            activity.requestFail(errors);
        }
    }

    public void releaseActivity(ScannerActivity scannerActivity) {
        super.releaseHandler(scannerActivity);

        if (scanner != null) {
            scanner.stop();
        }
    }

    public void unbindActivity(ScannerActivity scannerActivity) {
        // The table is unbound before the base class drops the activity; bindActivity uses the
        // reverse order and binds the table first.
        scannerActivity.unbindTable();
        super.onActivityUnbound(scannerActivity);

    }

    public void bindActivity(ScannerActivity scannerActivity) {
        scannerActivity.bindTable();
        super.onActivityBound(scannerActivity);
    }
}
