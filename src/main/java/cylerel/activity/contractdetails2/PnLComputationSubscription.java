/*
 * Sends one P&L computation request and keeps its result across fragment rebinds using two sticky
 * states. onSubscribe activates loadingTracker, whose enter and exit turn the fragment's loading
 * view on and off, and sends the request through Control. A response is stored and then activates
 * displayTracker, whose enter pushes the items to the bound fragment. A failure logs, clears state
 * and tells the bound fragment to show the reason. When a fragment binds later, onFragmentBound
 * re-enters displayTracker if a response exists and that state is not current, so a rebuilt sheet
 * gets the data again.
 */
package cylerel.activity.contractdetails2;

import contract.PnlComputationCallback;
import contract.PnlComputationRequest;
import contract.PnlComputationResponse;
import contract.PnlComputationResponseHandler;
import control.Control;
import cylerel.activity.base.ActivityFeatures;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import messages.BaseRequest;
import strings.ResourceStrings;
import utils.LogUtils;

public class PnLComputationSubscription extends StatefulSubscriptionActivity  {

    public String fieldId;
    public String conidExch;

    public String account;

    /**
     * Stays null until the first successful response. onFragmentBound checks it before
     * redisplaying.
     */
    public PnlComputationResponse response;
    public static PnlComputationResponse getResponseOf(PnLComputationSubscription instance) {
        return instance.response;
    }
    public static void setResponseOf(PnLComputationSubscription instance, PnlComputationResponse response) {
        instance.response = response;
    }

    public final ActivityState loadingTracker = new LoadingTracker();
    public static StatefulSubscriptionActivity.ActivityState getDisplayTrackerOf(PnLComputationSubscription instance) {
        return instance.displayTracker;
    }
    public final ActivityState displayTracker = new PnlDisplayTracker();

    public PnLComputationSubscription(BaseSubscription.SubscriptionKey key, String fieldId, String conidExch, String account) {
        super(key);
        this.fieldId = fieldId;
        this.conidExch = conidExch;
        this.account = account;
    }

    /**
     * Empty, so unsubscribing leaves the stored response in place.
     */
    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void onSubscribe() {
        requestPnlComputation(fieldId, conidExch, account);
    }

    @Override
    public PnLComputationBottomSheetFragment boundFragment() {
        return (PnLComputationBottomSheetFragment) super.boundFragment();
    }

    /**
     * Re-enters the display state only when a response exists and the display state is not already
     * current.
     */
    @Override
    public void onFragmentBound(final ActivityFeatures activity) {
        if (getCurrentState() != displayTracker && response != null) {
            displayTracker.enter();
        }
    }

    /**
     * Marks loading before sending, so the indicator is up while the request is in flight.
     */
    public final void requestPnlComputation(String fieldId, String conidExch, String account) {
        loadingTracker.activate();
        BaseRequest r = PnlComputationRequest.create(conidExch, fieldId, account);
        PnlComputationResponseHandler cb = new PnlComputationResponseHandler(new PnlComputationCallback() {
            @Override
            public void onFailure(final String failReason) {
                LogUtils.logError("Pnl computation request fail: " + failReason);
                clearStateAsync(null);
                PnLComputationBottomSheetFragment fragment = boundFragment();
                if (fragment != null) {
                    // A null failure reason falls back to the NO_ITEMS_TO_DISPLAY resource text.
                    fragment.pnlComputationDisplayFailed(failReason != null ? failReason : ResourceStrings.getString(R.string.NO_ITEMS_TO_DISPLAY));
                }
            }

            @Override
            public void onResponse(final PnlComputationResponse response) {
                // The response is stored before the display state is activated, because
                // PnlDisplayTracker.enter reads it.
                setResponseOf(PnLComputationSubscription.this, response);
                getDisplayTrackerOf(PnLComputationSubscription.this).activate();
            }
        });
        Control.getInstance().sendMessage(r, cb);
    }

    public class LoadingTracker extends StatefulSubscriptionActivity.ActivityState {

        @Override
        public boolean isSticky() {
            return true;
        }

        @Override
        public void clear() {
        }

        @Override
        public void exit() {
            setLoading(false);
        }

        @Override
        public void enter() {
            setLoading(true);
        }

        /**
         * Does nothing when no fragment is bound.
         */
        public final void setLoading(boolean loading) {
            final PnLComputationBottomSheetFragment fragment = boundFragment();
            if (fragment != null) {
                fragment.loading(loading);
            }
        }
    }

    public class PnlDisplayTracker extends StatefulSubscriptionActivity.ActivityState {

        @Override
        public boolean isSticky() {
            return true;
        }

        @Override
        public void clear() {
        }

        @Override
        public void exit() {
        }

        /**
         * Reads the stored response, so it relies on onResponse having set it first.
         */
        @Override
        public void enter() {
            final PnLComputationBottomSheetFragment fragment = boundFragment();
            if (fragment != null) {
                fragment.displayPnlComputation(getResponseOf(PnLComputationSubscription.this).items());
            }
        }
    }
}
