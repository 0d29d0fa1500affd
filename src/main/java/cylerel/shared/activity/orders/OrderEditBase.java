package cylerel.shared.activity.orders;

import account.Account;
import account.AccountListener;

import control.Control;
import control.Record;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.recurringinvestment.RecurringInvestmentChangeListener;

import java.util.Collection;

import messages.InvalidDataException;

import pb.OrderPreviewMessages;

import orders.OrderRulesResponse;

import pb.CostReportStats;

public abstract class OrderEditBase extends OrderBaseActivity {

    /**
     * Null until setPresenter is called. Every delegating method below checks it and returns null
     * or false, or does nothing, while it is missing.
     */
    public OrderSubscription presenter;
    public Runnable pendingRunnable;

    /**
     * Account changes are re-posted to the UI thread. The presenter is read when the posted task
     * runs, so one cleared in between is skipped.
     */
    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            BaseTwsPlatform.postToUiThread(this::notifyAccountsChanged);
        }

        private void notifyAccountsChanged() {
            if (presenter != null) {
                presenter.onAccountsChanged();
            }
        }
    };

    public OrderEditBase(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    // What the ticket's fragment keeps in its subscription (so it outlives a re-created screen).
    public Runnable exitAction;
    public boolean transmitLocked;
    public boolean navigatingAway;
    public subscription.OrderSubscription snapshotSubscription;
    public subscription.OrderSubscription recordSubscription;

    /** What leaving the ticket does (the fragment's exit or full search), run on "discard changes: yes". */
    public Runnable exitAction() {
        return exitAction;
    }

    public void setExitAction(Runnable exitAction) {
        this.exitAction = exitAction;
    }

    /** Locked while a transmit confirmation is up, so the order cannot be sent twice. */
    public void setTransmitLocked(boolean locked) {
        transmitLocked = locked;
    }

    public boolean isTransmitLocked() {
        return transmitLocked;
    }

    public void setNavigatingAway(boolean navigatingAway) {
        this.navigatingAway = navigatingAway;
    }

    public subscription.OrderSubscription snapshotSubscription() {
        return snapshotSubscription;
    }

    public void setSnapshotSubscription(subscription.OrderSubscription snapshotSubscription) {
        this.snapshotSubscription = snapshotSubscription;
    }

    public subscription.OrderSubscription recordSubscription() {
        return recordSubscription;
    }

    /** The ticket's record hands its updates (with the subscription's fields) to this subscription instead of the one before. */
    public void setRecordSubscription(subscription.OrderSubscription recordSubscription) {
        Record record = getRecord();
        if (record != null && this.recordSubscription != null) {
            record.removeListener(this.recordSubscription, false);
        }
        this.recordSubscription = recordSubscription;
        if (record != null && recordSubscription != null && record.addListener(recordSubscription, true)) {
            Control.getInstance().sendRecordUpdate(record);
        }
    }

    // Hooks a ticket subscription overrides (ImpactOrderEditSubscription); the base forwards to the presenter.

    /** The account the ticket trades in. */
    public Account currentAccount() {
        return getAccount();
    }

    /** The ticket's contract record. */
    public Record getCurrentRecord() {
        return getRecord();
    }

    /** The ticket's order logic (its presenter). */
    public OrderSubscription getOrderSubscription() {
        return presenter;
    }

    public void setOrderSubscription(OrderSubscription subscription) {
        setPresenter(subscription);
    }

    /** Whether the ticket shows the content service's explanations of order messages. */
    public boolean supportsCqeRequest() {
        return false;
    }

    /** The order the ticket's previews are asked for (the presenter's order), null without a presenter. */
    public orders.OrderView previewRequest() {
        return presenter != null ? presenter.getOrderView() : null;
    }

    /** Asks the preview of the ticket's order (requestId / macktest / cqRequest are the subclass's to use). */
    public void requestOrderPreviewData(Long requestId, Long macktest, boolean cqRequest) {
        if (presenter != null) {
            presenter.requestOrderPreview(presenter.getOrderView());
        }
    }

    /** Marks the order submitted (its id and fill price) so the ticket follows it. */
    public void submitOrder(Long orderId, Long fillPrice) {
        if (presenter != null) {
            presenter.runSubmitAction(orderId, fillPrice);
        }
    }

    /** Rules came for the ticket's order: as onOrderRules. */
    public void onOrderRulesReceived(orders.OrderRulesType type, org.json.JSONObject rules) {
        onOrderRules(type, rules);
    }

    /** The order the ticket shows (null before the presenter has one). */
    public orders.OrderView liveOrder() {
        return presenter != null ? presenter.getOrderView() : null;
    }

    public OrderRulesResponse orderRules() {
        return getOrderRules();
    }

    /** The id of the order this ticket sent (or edits). */
    public Long submittedOrderId() {
        return getOrderId();
    }

    /** An order was sent (it has an id) or is being sent. */
    public boolean isOrderRequested() {
        return getOrderId() != null || isProcessing();
    }

    /** The EU cost report download: ends the cost report hourglass. */
    public progress.DownloadProgress downloadProgress() {
        return new progress.DownloadProgress(this, previewHourglass);
    }

    /** The cancel request went out: the hourglass shows until its reply. */
    public void onCancelStarted() {
        showHourglass();
    }

    public orders.OrderCallback cancelOrderProcessor() {
        return presenter != null ? presenter.getCancelCallback() : null;
    }

    /** The order warning dialog (dialog id 16, the warning state's type). */
    public android.app.Dialog createOrderConfirmDialog() {
        return warningDialogState.createDialog();
    }

    /** The order question dialog (dialog id 13, the message dialog state's type). */
    public android.app.Dialog createTransmitTimerDialog() {
        return messageDialogState.createDialog();
    }

    /**
     * Uses the same listener instance as unsubscribeAccount, so removal can match it. Calls must
     * be paired.
     */
    public void subscribeAccount() {
        Control.getInstance().registerAccountListener(accountListener);
    }

    public void unsubscribeAccount() {
        Control.getInstance().unregisterAccountListener(accountListener);
    }

    public CostReportStats getPreviewData() {
        // The field is read once into a local so that the null check and the call use the same
        // object, even if setPresenter runs in between.
        BaseOrderSubscriptionLogic pres = presenter;
        return pres != null ? pres.getCostReportStats() : null;
    }

    public void reset() {
        BaseOrderSubscriptionLogic pres = presenter;
        if (pres != null) {
            pres.refreshInitialState();
        }
    }

    public void reloadData() {
        BaseOrderSubscriptionLogic pres = presenter;
        if (pres != null) {
            pres.requestInitialRules();
        }
    }

    @Override
    public orders.OrderDetails createOrderRequest() throws InvalidDataException {
        BaseOrderSubscriptionLogic pres = presenter;
        OrderEntryCallbacks view = pres != null ? pres.getView() : null;
        return view != null ? view.createOrderRequest(false, false) : null;
    }

    public OrderPreviewMessages.OrderPreviewData getOrderPreview() {
        return presenter != null ? presenter.getOrderPreview() : null;
    }

    public void setProcessingState(boolean val) {
        // Ignored while no activity is attached.
        if (activity() != null && presenter != null) {
            presenter.setProcessing(val);
        }
    }

    public boolean isProcessing() {
        return presenter != null && presenter.isProcessing();
    }

    @Override
    public void clearStateAsync(StatefulSubscriptionActivity.State state) {
        // The current state is checked before super.clearStateAsync replaces it. Only a visible
        // text dialog state clears the presenter's error state.
        if (getCurrentState() instanceof StatefulSubscriptionActivity.TextDialogState && presenter != null) {
            presenter.clearErrorState();
        }
        super.clearStateAsync(state);
        if (presenter != null) {
            presenter.onStateCleared();
        }
    }

    public void refreshView() {
        if (presenter != null) {
            // A view refresh here only ends the presenter's processing state.
            presenter.setProcessing(false);
        }
    }

    public void submitOrder(orders.OrderDetails orderDetails) {
        BaseOrderSubscriptionLogic pres = presenter;
        if (pres != null) {
            pres.saveCostReport(orderDetails, getOrderContext());
        }
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        requestOrderPreviewWithEuCostReport(getOrderParams());
    }

    public void setBusy(boolean busy) {
        if (presenter != null) {
            presenter.setBusy(busy);
        }
    }

    public Collection getOrderWarnings() {
        BaseOrderSubscriptionLogic pres = presenter;
        return pres != null ? pres.getOrderWarnings() : null;
    }

    /**
     * A reply to the ticket's order request: handled as the order screens' replies are (a further
     * question, else the order's result); a failed request (no message) only ends the hourglass.
     */
    public void handleOrderMessage(OrderResponse response) {
        messages.AccountMessage message = response != null ? response.getMessage() : null;
        if (message != null) {
            orderMessageHandler.onMessage(message);
        } else {
            clearHourglassAndRefresh();
        }
    }

    public void setPresenter(OrderSubscription presenter) {
        this.presenter = presenter;
    }

    public OrderState getOrderState() {
        return presenter != null ? presenter.getOrderState() : null;
    }

    public OrderRulesResponse getOrderRules() {
        BaseOrderSubscriptionLogic pres = presenter;
        return pres != null ? pres.getRulesResponse() : null;
    }

    public orders.OrderCallback getOrderEntry() {
        return presenter != null ? presenter.getCancelCallback() : null;
    }

    public orders.OrderView getOrderParams() {
        OrderPreviewHost h = presenter;
        return h != null ? h.getOrderView() : null;
    }

    public Long getOrderId() {
        BaseOrderSubscriptionLogic pres = presenter;
        return pres != null ? pres.getOrderIdValue() : null;
    }

    public boolean hasValidPreview() {
        OrderPreviewHost h = presenter;
        return h != null && h.hasValidPreview();
    }

    public void setPrice(double value) {
        OrderPreviewHost h = presenter;
        if (h != null) {
            h.setPrice(value);
        }
    }

    @Override
    public void onUnsubscribe() {
        // Dropped before the base unsubscribe, so a pending action cannot outlive the
        // subscription.
        pendingRunnable = null;
        setRecordSubscription(null);
        super.onUnsubscribe();
    }

    /** The connection came back: the header's record subscription is set again (and its fields asked), as the ticket's resume sets it. */
    @Override
    public void onResubscribed() {
        BaseOrderEditFragment hostFrg = (BaseOrderEditFragment) getFragment();
        if (hostFrg != null) {
            hostFrg.setRecordListener(true);
        }
    }

    public void setPendingRunnable(Runnable pendingRunnable) {
        this.pendingRunnable = pendingRunnable;
    }

    public void updateRecord(Record record, String newValue) {
        BaseOrderSubscriptionLogic pres = presenter;
        if (pres != null) {
            pres.updateFromRecord(record, newValue);
        }
    }

    public void commitChanges() {
        if (presenter != null) {
            presenter.commitChanges();
        }
    }

    public void revertChanges() {
        if (presenter != null) {
            presenter.revertChanges();
        }
    }

    public void setAccount(Account account) {
        OrderSubscription pres = presenter;
        if (pres != null) {
            pres.setDefaultAccount(account);
        }
    }

    public void showPreview(OrderPreviewMessages.OrderPreviewData preview) {
        OrderSubscription pres = presenter;
        if (pres != null) {
            pres.showPreview(preview);
        }
    }

    public Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    @Override
    public void clearFailedOrderState() {
        if (presenter != null) {
            // The error state is cleared before the failed-order state.
            presenter.clearErrorState();
            presenter.clearFailedOrderState();
        }
    }

    /**
     * Refreshes are posted to the UI thread. The host fragment must be a BaseOrderEditFragment,
     * and a missing fragment skips the update.
     */
    public RecurringInvestmentChangeListener recurringListener = new RecurringInvestmentChangeListener() {
        @Override
        public void onChanged() {
            BaseTwsPlatform.postToUiThread(this::refreshRecurringInvestment);
        }

        private void refreshRecurringInvestment() {
            BaseOrderEditFragment hostFrg = (BaseOrderEditFragment) OrderEditBase.this.getFragment();
            if (hostFrg != null) {
                hostFrg.updateRecurringInvestmentAds(getRecord());
            }
        }
    };
}
