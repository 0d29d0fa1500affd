/*
 * Base for order-entry screens bound to one contract and, optionally, one existing order, both
 * read from the launch Bundle. Subscribing requests the order rules, subscribes the order tracker
 * and registers the record and recurring-investment listeners; unsubscribing removes them again.
 * The listeners move their work onto the UI thread with runOnUi before touching the fragment. A
 * cancel shows progress in onCancelStarted, and onOrderUpdate, onOrderCancelled or onError then
 * clears it or replaces it with a message. Subclasses supply the field set, the order view and the
 * rules handling.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import app.contract.ConidExchange;
import app.contract.ContractDetailsNavigator;

import control.Control;
import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;

import fields.FieldSet;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.recurringinvestment.RecurringInvestmentChangeListener;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;

import java.util.Map;

import oca.OcaFragmentCallbacks;

import orders.CancelOrderResult;
import orders.OrderCallback;
import orders.OrderRulesCallback2;
import orders.OrderRulesResponse;
import orders.OrderStatuses;
import orders.OrderView;

import app.broker.AppServices;

import util.StringUtils;

public abstract class OrderEntryBase extends LifecycleDelegatingActivity implements OrderEntryViewListener, OrderCallback {
    /**
     * Dialog state that setMessageState uses for cancel results and errors.
     */
    public final StatefulSubscriptionActivity.TextDialogState messageState = new StatefulSubscriptionActivity.TextDialogState();
    /**
     * Progress state shown by onRefresh and onCancelStarted; requestRefresh passes it to
     * clearStateAsync.
     */
    public final StatefulSubscriptionActivity.ProgressState refreshHandler = new StatefulSubscriptionActivity.ProgressState(true);
    public OrderRulesResponse orderRules;
    /**
     * Id returned by the rules request in onSubscribe, later passed to sendSymbol in
     * onUnsubscribe.
     */
    public String rulesRequestId;

    public final Record record;
    public final OrderSubmitter orderTracker;
    public final long orderId;
    public final char orderSide;
    public final ConidExchange conidExchange;

    public OrderEntryBase(BaseSubscription.SubscriptionKey subscriptionKey, Bundle bundle) {
        super(subscriptionKey);
        // Registration happens before the bundle is checked, so it has already occurred if the
        // next check throws.
        AppServices.getSubscriptionManager().register(this);
        String cxString = bundle.getString("cylerel.activity.conidExchange", null);
        if (cxString == null) {
            throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");
        }
        this.conidExchange = new ConidExchange(cxString);
        // The record is built from a second ConidExchange parsed from the same string; its second
        // argument is "0" when ContractDetailsNavigator.isAllowed() and null otherwise.
        this.record = Control.getInstance().buildRecordForCode(new ConidExchange(cxString), ContractDetailsNavigator.isAllowed() ? "0" : null);
        // Bundle.getChar returns the zero char when the side is absent.
        this.orderSide = bundle.getChar("cylerel.act.contractdetails.orderSide");
        // Without an order id in the bundle, Long.MAX_VALUE is used, and the tracker is built with
        // that value.
        this.orderId = bundle.getLong("cylerel.act.order.orderId", Long.MAX_VALUE);
        this.orderTracker = new OrderSubmitter(this, this.orderId);
    }

    public abstract FieldSet getFields();

    public abstract OrderView getOrderView();

    @Override
    public void onActivityAttached(Activity act) {
    }

    @Override
    public void onActivityDetached(Activity act) {
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The rules answer arrives in rulesListener; the id is kept so onUnsubscribe can pass it
        // to sendSymbol.
        rulesRequestId = Control.getInstance().sendOrderWithJson(conidExchange.getConidEx(), orderSide, null, rulesListener);
        orderTracker.subscribe(true);
        final Record currentRecord = getRecord();
        // A record update is sent only when addListener reports true.
        if (currentRecord.addListener(recordListener, true)) {
            Control.getInstance().sendRecordUpdate(currentRecord);
        }
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onFragmentAttached(BaseFragment frg) {
        super.onFragmentAttached(frg);
        final Record currentRecord = getRecord();
        // push the current record to the fragment right away
        recordListener.onRecordChanged(currentRecord, null);
    }

    @Override
    public void onUnsubscribe() {
        // Undoes onSubscribe: a record update is sent only when removeListener reports true, and
        // the rules request id goes to sendSymbol.
        final Record currentRecord = getRecord();
        if (currentRecord.removeListener(recordListener, true)) {
            Control.getInstance().sendRecordUpdate(currentRecord);
        }
        orderTracker.unsubscribe();
        Control.getInstance().sendSymbol(rulesRequestId);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
    }

    @Override
    public void onFragmentDetached(BaseFragment frg) {
        // The tracker's listener is detached before the base class detaches the fragment.
        orderTracker.detachListener();
        super.onFragmentDetached(frg);
    }

    public void requestRefresh() {
        clearStateAsync(refreshHandler);
    }

    public ConidExchange getConidExchange() {
        return conidExchange;
    }

    public String getConidEx() {
        return conidExchange.getConidEx();
    }

    public long getConid() {
        return conidExchange.getConid();
    }

    /** The order can be cancelled while it is active. */
    public boolean isCancellable() {
        OrderView view = getOrderView();
        // With no order view the order counts as not cancellable.
        return view != null && view.isOrderActive();
    }

    /** The cancel request goes out: the progress shows until its answer (onOrderUpdate / onError). */
    public void onCancelStarted() {
        refreshHandler.show();
    }

    /** Clears the current state (dialog or progress) of the screen. */
    @Override
    public void onClear() {
        clearStateAsync(null);
    }

    public abstract void onOrderRulesResponse(OrderRulesResponse orderRules);

    /** Not used here. */
    @Override
    public void onPreviewResult(Map messages, Long orderId, Long iceqty, String whatiflog) {}

    public void onOrderCancelled(CancelOrderResult osi) {
        final String successMessage = osi.getMessage();
        final String logMsg = ".onOrderCancelled OK: " + successMessage + ", failureList=" + osi.getFailureList();
        // The log line is built every time but written only when extended logging is on.
        if (logger().extLogEnabled()) {
            logger().debug(logMsg);
        }
        // A non-empty message replaces the progress with a dialog; a null or empty one just clears
        // the state, for example the progress shown by onCancelStarted.
        if (StringUtils.isNotEmpty(successMessage)) {
            setMessageState(successMessage);
        } else {
            clearStateAsync(null);
        }
    }

    /** The order cancel went through: the cancel's progress is cleared. */
    @Override
    public void onOrderUpdate(orders.OrderQueryRequest status) {
        clearStateAsync(null);
    }

    @Override
    public void onError(String errorMessage) {
        // The error is logged and shown as a message dialog in place of the progress.
        logger().err(".fail Order cancel failed: " + errorMessage);
        setMessageState(errorMessage);
    }

    public long getOrderId() {
        return orderId;
    }

    public OrderSubmitter getOrderTracker() {
        return orderTracker;
    }

    public Record getRecord() {
        return record;
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    @Override
    public void onRefresh() {
        refreshHandler.show();
    }

    public boolean isRecurringInvestmentAllowed() {
        // Checks run in order, so the order view is known to be non-null before its status is
        // read; the status is turned into a string and normalized before OrderStatuses.isActive
        // tests it.
        return Control.getInstance().isLoggedIn()
                && getRecord().isRecurringInvestmentAllowed()
                && getOrderView() != null
                && OrderStatuses.isActive(StringUtils.normalize(StringUtils.stringOf(getOrderView().getOrdStatus())));
    }

    public final OrderRulesCallback2 rulesListener = new OrderRulesCallback2() {
        @Override
        public void onRulesReceived(final OrderRulesResponse response) {
            // The rules are stored on the calling thread before the UI handling runs, so
            // getOrderRules returns them even before onOrderRulesResponse has been called.
            OrderEntryBase.this.orderRules = response;
            runOnUi(() -> handleRules(response));
        }

        private void handleRules(OrderRulesResponse response) {
            OrderEntryBase.this.onOrderRulesResponse(response);
        }

        @Override
        public void onRulesFailed(final String error) {
            // A failure is only logged; orderRules keeps its earlier value, or null if none came.
            OrderEntryBase.this.logger().err(".IOrderRulesProcessor failed:" + error);
        }

    };

    public final RecordListener recordListener = new RecordListener() {
        @Override
        public FieldSet getFieldSet() {
            // The record subscription asks for the fields that the subclass's getFields returns.
            return getFields();
        }

        @Override
        public void onRecordChanged(final Record record, FieldIdSnapshot snapshot) {
            runOnUi(() -> handleRecordUpdate(record));
        }

        private void handleRecordUpdate(Record record) {
            cylerel.activity.base.ActivityFeatures frg = OrderEntryBase.this.getFragment();
            // Only a fragment implementing OcaFragmentCallbacks whose activity is still available
            // is updated; otherwise the update is dropped.
            if (frg instanceof OcaFragmentCallbacks
                    && frg.getActivityIfSafe() != null) {
                ((OcaFragmentCallbacks) frg).updateFromRecord(record);
            }
        }

    };

    public final RecurringInvestmentChangeListener recurringListener = () ->
            runOnUi(this::onRecurringInvestmentChanged);

    private void onRecurringInvestmentChanged() {
        // The fragment must implement RecurringInvestmentListener for this cast to succeed; a null
        // fragment is skipped.
        RecurringInvestmentListener frg = (RecurringInvestmentListener) OrderEntryBase.this
                .getFragment();
        Record rec = OrderEntryBase.this.getRecord();
        if (frg != null) {
            frg.updateRecurringInvestment(rec);
        }
    }

    @Override
    public void setMessageState(String msg) {
        // The message state's default action runs after the message.
        messageState.showMessageThen(msg, messageState.defaultAction);
    }
}
