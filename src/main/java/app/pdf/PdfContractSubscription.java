/*
 * Loads the available dates for contract selection, shows a cancellable progress state, and keeps
 * the chosen contract. loadDates clears the selection, shows progress, re-enables callbacks and
 * sends the request. The listener then either hides progress and notifies the activity, or shows
 * the error text. The inactive flag, set by cancel or deactivate, makes the listener drop any
 * response that arrives later.
 */
package app.pdf;

import android.app.Activity;

import app.login.AccountSubscriptionKeys;

import cylerel.activity.pdf.PdfContractActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import strategy.ContractSelection;

import utils.LogUtils;

import messages.AccountMessage;

public class PdfContractSubscription extends StatefulSubscriptionActivity
{
    public static final String[] CONTRACT_KEYS = new String[] { PdfSubscriptionListener.DATES_KEY };

    public String contractKey;
    public ContractSelection selectedContract;
    /**
     * While true, both listener callbacks return without touching progress, errors or the
     * activity; only loadDates clears it.
     */
    public boolean inactive;

    public final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    /**
     * Cancelling the progress state runs cancel().
     */
    public final ProgressState progressState = new ProgressState(true, cancelRunnable);
    public final StatefulSubscriptionActivity.MessageState errorState = new StatefulSubscriptionActivity.MessageState();

    public PdfContractSubscription(Activity activity)
    {
        super(activity);
        AccountSubscriptionKeys.register(this);
    }

    public final PdfSubscriptionListener dataListener = new PdfSubscriptionListener(CONTRACT_KEYS) {
        @Override
        public void onError(String msg0, String msg1, Integer code, boolean underlying, AccountMessage accountMessage)
        {
            if (inactive) {
                LogUtils.logWithFlag("onError() comes when inactive. errorMessage=" + msg1, true);
                return;
            }

            errorState.showMessage(msg1);
        }

        @Override
        public void onUpdate(String key)
        {
            if (inactive)
                return;

            progressState.hide();
            scheduleCheckStates();
            final PdfContractActivity activity = (PdfContractActivity) activity();
            if (activity != null)
                activity.onDatesLoaded();
        }
    };

    public ContractSelection getSelectedContract() {
        return selectedContract;
    }

    public String getContractKey() {
        return contractKey;
    }

    @Override
    public void subscribe()
    {
        // Only registers the listener; the actual request is sent by loadDates.
        OrderFieldBase.getInstance().addListener(dataListener);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Any progress state left from before is cleared after the base activation.
        clearStateAsync(progressState);
    }

    @Override
    public void onDeactivate()
    {
    }

    public void deactivate() {
        inactive = true;
    }

    public void cancel()
    {
        // Marked inactive first, so a response that is already in flight is ignored once it
        // arrives.
        inactive = true;
        progressState.hide();
        scheduleCheckStates();
        final PdfContractActivity activity = (PdfContractActivity) activity();
        if (activity != null)
            activity.onDatesCancelled();
    }

    public void loadDates(String expiry)
    {
        // The previous selection is dropped before new dates are requested, and inactive is
        // cleared before the request so its reply is not discarded.
        selectedContract = null;
        progressState.show();
        inactive = false;
        OrderFieldBase.getInstance().requestDates(expiry, dataListener);
    }

    public void setContract(String contractKey, ContractSelection selectedContract)
    {
        this.contractKey = contractKey;
        this.selectedContract = selectedContract;
    }
}
