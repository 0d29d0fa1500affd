/*
 * Holds the scanners list model for a list activity and drives its refreshes across the
 * subscription and fragment lifecycles. Binding a fragment attaches its table and refreshes the
 * model. Subscribing hides the model, re-registers the account keys and, when scanner features are
 * enabled, joins the subscription registry, which unsubscribing leaves again. A refresh task
 * registered with the app hub clears the cancelable state and schedules a state check. Load
 * failures trigger another refresh, and reported errors show a message and then run finishAction.
 */
package app.scanner;

import android.app.Activity;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.scanners.ScannersListActivity;
import cylerel.activity.scanners.ScannersListFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.AppHub;

import app.login.AccountSubscriptionKeys;

import scannercore.ScannerFeatures;
import scannercore.ScannersCallback;
import scannercore.ScannersListModel;
import subscriptions.SubscriptionRegistry;

import utils.LogUtils;

import cylerel.shared.activity.orders.SubscriptionListener;

public class ScannersListSubscription extends StatefulSubscriptionActivity implements ScannersCallback, SubscriptionListener {
    private MessageState errorReporter = new MessageState();
    /**
     * onCancel calls startAction on this, and refreshTask calls clearCurrentState on it.
     */
    private CancelableState refreshHelper = new CancelableState();
    private ScannersListModel scanners;
    
    /**
     * Runs through the app hub once register has added it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshHelper.clearCurrentState();
            ScannersListSubscription.this.scheduleCheckStates();
        }
    };

    public ScannersListSubscription(ScannersListModel model, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        scanners = model;
        AccountSubscriptionKeys.register(this);
    }

    @Override
    public void onCancel() {
        refreshHelper.startAction();
    }

    @Override
    public void register() {
        AppHub.getInstance().register(refreshTask);
    }

    @Override
    public void releaseHandler(Activity activity) {
        releaseListActivity((ScannersListActivity)activity);
    }

    @Override
    public void onRefreshRequest() {
        if (scanners != null) {
            scanners.getRefresher().refresh();
        }
    }

    @Override
    public void setModel(ScannersListModel model) {
        // The model must be non-null, because its refresher is used without a check; onHide runs
        // only when the subscription is already ready.
        scanners = model;
        scanners.getRefresher().refresh();
        if (isReady()) {
            scanners.onHide();
        }
        
    }

    @Override
    public ScannersListModel getModel() {
        return scanners;
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        ((ScannersListFragment) fragment).unbindTable();
    }

    @Override
    public void onSubscribe() {
        if (scanners != null) {
            scanners.onHide();
        }

        AccountSubscriptionKeys.register(this);
        LogUtils.logWithFlag("Scanners list subscribed", true);
        
        // Registration depends on the feature flag at subscribe time, and onUnsubscribe
        // unregisters under the same flag check.
        if (ScannerFeatures.isEnabled()) {
            SubscriptionRegistry.getInstance().register(this);
        }
    }

    @Override
    public void onFragmentBound(ActivityFeatures fragment) {
        ((ScannersListFragment)fragment).bindTable();

        if (scanners != null) {
            scanners.getRefresher().refresh();
        }
    }

    @Override
    public void onError(String s) {
        LogUtils.logError("Failed to receive scanners!" + s);
        // finishAction is passed along to run after the message is shown.
        errorReporter.showMessageThen(s, finishAction);
    }

    @Override
    public void onUnsubscribe() {
        if (scanners != null) {
            scanners.onRefresh();
        }

        LogUtils.logWithFlag("Scanners list unsubscribed", true);

        if (ScannerFeatures.isEnabled()) {
            SubscriptionRegistry.getInstance().unregister(this);
        }
    }

    @Override
    public void onLoadFailed() {
        // A failed cloud load triggers another refresh when a model is set, instead of showing a
        // message.
        LogUtils.logError("Failed loading cloud scanners");
        if (scanners != null) {
            scanners.getRefresher().refresh();
        }
    }

    public void releaseListActivity(ScannersListActivity scannersListActivity) {
        // The base class releases the activity before the model's onRefresh runs.
        super.releaseHandler(scannersListActivity);
        if (scanners != null) {
            scanners.onRefresh();
        }
    }
}
