package cylerel.activity.orders;

import account.Account;

import android.app.Activity;

import app.contract.SecType;

import control.OrderEntryTelemetryManager;
import control.Record;

import fields.FieldIds;

import handlers.OrderRecordHandler;

import cylerel.activity.base.BaseFragment;
import cylerel.activity.contractdetails.ChildOrdersTable;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.OrderEditBase;
import cylerel.shared.activity.orders.OrderEditLogic;
import cylerel.shared.activity.orders.OrderEntryController;
import cylerel.shared.activity.orders.OrderEntryViewListener;
import cylerel.shared.activity.orders.OrderKey;
import cylerel.shared.activity.orders.PriceCapPreset;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cylerel.shared.activity.orders.OrderResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.OrderView;

import org.json.JSONObject;

import app.login.AccountSubscriptionKeys;

import tableconfig.TableConfig;

/**
 * Subscription behind the order edit screen. It delegates to OrderEditLogic and owns an optional
 * child orders table and a chart price preview.
 */
public class OrderEditSubscription extends OrderEditBase implements OrderEntryViewListener {

    public final OrderEditLogic orderEntry;
    public ChartPriceSelectSubscription preview;
    public ChildOrdersTable childOrdersTable;

    public OrderEditSubscription(BaseSubscription.SubscriptionKey key,
                                 OrderEditFragment fragment,
                                 Record rec,
                                 char side,
                                 boolean autoFillPrice,
                                 boolean autoAuxPrice,
                                 String childOrdersCont,
                                 OrderTypeToken type,
                                 Double textValue,
                                 String text2,
                                 boolean flagOfProfitTaker) {
        super(key);
        AccountSubscriptionKeys.register(this);

        // attachFragment later replaces this provider on every fragment bind, so calls reach the
        // currently bound fragment.
        OrderEditProvider provider = new OrderEditProvider(fragment);
        OrderEntryController source = new OrderEntryController(this, this, provider);
        source
        .record(rec)
        .side(side)
        .closePosition(autoFillPrice)
        .closeSide(autoAuxPrice)
        .accountOverride(childOrdersCont)
        .limitPrice(textValue)
        .orderType(type)
        .originId(text2)
        .oca(flagOfProfitTaker, flagOfProfitTaker);

        orderEntry = new OrderEditLogic(
                source,
                provider);

        setPresenter(orderEntry);
    }

    /** The ticket's state changed (e.g. the order's reply ended the hourglass): processing and the send end, the buttons are checked again. */
    @Override
    public void refreshState() {
        setSubmitted(false);
        refreshView();
        orderEntry.updateView(false);
    }

    /** The order went out: the ticket follows its status (the submit action), then is told its id. */
    @Override
    public void onOrderPlaced(Long orderId, Long secondId, boolean hasWarnings) {
        submitOrder(orderId, secondId);
    }

    /**
     * The order's reply. Without warnings it is placed and nothing else: the warnings state started after it would
     * replace the placed order's state on the worker, at times before the ticket showed it (no notice, no order id).
     */
    @Override
    public void onOrderResult(java.util.Map warnings, Long orderId, Long secondId, String status) {
        if (warnings.isEmpty() && !orders.OrderStatuses.isFailed(status)) {
            onOrderPlaced(orderId, secondId, false);
        } else {
            super.onOrderResult(warnings, orderId, secondId, status);
        }
    }

    /** The order was confirmed after its warnings: as placed. */
    @Override
    public void onOrderConfirmed(Long orderId, Long secondId) {
        onOrderPlaced(orderId, secondId, false);
    }

    /** A preview's result came: the ticket is redrawn at once. */
    @Override
    public void onPreviewResult(java.util.Map data, Long status, Long conid, String contractName) {
        orderEntry.updateView(true);
    }

    @Override
    public void onRefresh() {
        orderEntry.refresh();
    }

    @Override
    public void onClear() {
        orderEntry.clear();
    }

    public PriceCapPreset getPriceCap() {
        return orderEntry.getPriceCap();
    }

    /** The mid-price sheet's price cap: applied to this order (a rules request), or applied and saved as the preset. */
    public void applyOrderPreview(cylerel.shared.activity.orders.PriceCapValues priceCap) {
        orderEntry.requestPriceCapChange(priceCap, false);
    }

    public void savePriceCap(cylerel.shared.activity.orders.PriceCapValues priceCap) {
        orderEntry.requestPriceCapChange(priceCap, true);
    }

    public void requestMidPriceHelp() {
        orderEntry.showMidPriceHelp();
    }

    public boolean hasOrderStatus() {
        return orderEntry.hasOrderStatus();
    }

    public void refreshExchanges() {
        orderEntry.updateSubscriptions();
    }

    public void setSubmitEnabled(boolean enabled) {
        orderEntry.setSubmitEnabled(enabled);
    }

    @Override
    public Record getRecord() {
        return orderEntry.currentRecordOwner();
    }

    @Override
    public void releaseHandler(Activity act) {
        releaseActivityState((OrderEditActivity) act);
    }

    public void setSubmitted(boolean pending) {
        orderEntry.setPending(pending);
    }

    /** The order was sent and its reply is awaited (repeated slides are ignored meanwhile). */
    public boolean isSubmitted() {
        return orderEntry.pendingOrderFlag;
    }

    /** The size the ticket was opened with (the intent's order size; 0: none): the order's starting quantity. */
    public void setPredefinedSize(double size) {
        orderEntry.setPredefinedSize(size);
    }

    /** Where the ticket's own errors (e.g. an order it cannot build) are shown: a message dialog. */
    public final MessageState errorState = new MessageState();

    public MessageState errorHandler() {
        return errorState;
    }

    private Account m_manualOrderTimeAccount;

    /** The selected account takes a manual order time ('T'): the ticket tells so, once per account selected. */
    public void showManualOrderTimeWarning(Account account) {
        if (Account.supportsManualCancelTime(account) && !account.equals(m_manualOrderTimeAccount)) {
            m_manualOrderTimeAccount = account;
            errorState.showMessage(strings.ResourceStrings.getString(cylerel.app.R.string.MANUAL_ORDER_TIME));
        }
    }

    /**
     * The ticket's order as JSON (for the event trader): the order rules request of the ticket's
     * current values (size, type, prices, time in force); null while no fragment is bound.
     */
    public JSONObject orderJson() {
        OrderEditFragment fragment = (OrderEditFragment) getFragment();
        return fragment != null && fragment.dataHolder() != null ? fragment.dataHolder().toJson2(OrderRulesType.INITIAL, true) : null;
    }

    /** The order the ticket shows (its rules' view of it, or the live order). */
    public OrderView order() {
        return orderEntry.getOrderView();
    }

    /** A snapshot of the record is asked when its data is stale; true when one was asked. */
    public boolean requestSnapshot() {
        return orderEntry.subscribeOrderStatus();
    }

    /** The record's data is snapshot-only: the quote stops streaming and a snapshot is asked. */
    public void switchToSnapshot() {
        orderEntry.restartOrderStatus();
    }

    /** The hourglass shows until the order's reply (getOrderContext clears it). */
    public void prepareTransmit() {
        showHourglass();
    }

    public void transmit(orders.OrderDetails orderDetails) {
        submitOrder(orderDetails);
    }

    /** The reply handler of the ticket's cancel requests. */
    public orders.OrderCallback responseHandler() {
        return cancelOrderProcessor();
    }

    /** The contract's orders list is shown (child navigation) or not: the child orders table follows. */
    public void setChildNavigation(boolean ordersVisible) {
        if (ordersVisible) {
            unbindFragmentTable();
        } else {
            detachChildOrdersTable();
        }
    }

    /** The ticket reopened for the record it had: the record keeps its data when the ticket unsubscribes. */
    public void setSameRecord(boolean sameRecord) {
        orderEntry.setPendingRefreshFlag(sameRecord);
    }

    /** The allocation shown was accepted: the order's account is checked with the selected account. */
    public void acceptAllocation() {
        orderEntry.requestOrderSubscriptionFromView();
    }

    /** The account data rows were switched on or off (PersistentConfig): the account's data is followed or let go. */
    public void refreshAccountData() {
        orderEntry.refreshAccountData();
    }

    public void applyOrderKey(OrderKey orderKey) {
        orderEntry.setOrderKey(orderKey, false);
    }

    public void selectOrderKey(OrderKey orderKey) {
        orderEntry.selectOrderKey(orderKey);
        // Unlike applyOrderKey, this selects the key first and then applies it with the flag set
        // to true.
        orderEntry.setOrderKey(orderKey, true);
    }

    public void requestOrderRules(Record record, char aChar, OrderRulesType fromPreset) {
        orderEntry.requestRules(record, aChar, fromPreset);
    }

    public void reloadOrderRules() {
        orderEntry.reloadOrderRules();
    }

    public void setSide(char aChar) {
        // The default char must be set before resubscribing so the new subscription uses it.
        orderEntry.setDefaultChar(aChar);
        orderEntry.resubscribe();
    }

    public void resetSubscriptions() {
        orderEntry.resetOrder();
        orderEntry.resetPrices();
        orderEntry.resetAttachedOrders();
    }

    public OrderRecordHandler getOrderRulesSubscription() {
        return orderEntry.getRecordHandler();
    }

    public void setOrderRulesSubscription(OrderRecordHandler s) {
        orderEntry.setRecordHandler(s);
    }

    public void reloadFragment(OrderEditFragment fragment) {
        unbindFragmentTable();
        bindFragmentTable(fragment);
    }

    @Override
    public void onFragmentUnbound(BaseFragment fragment) {
        super.onFragmentUnbound(fragment);
        unbindFragment((OrderEditFragment) fragment);
    }

    @Override
    public void onFragmentBound(BaseFragment fragment) {
        OrderEditFragment f = (OrderEditFragment) fragment;
        attachFragment(f);
        orderEntry.bindFragment(f);
        bindFragmentTable(f);
    }

    /**
     * Subscribes the child orders table when one exists and is not yet subscribed. Safe to call
     * repeatedly.
     */
    public final void unbindFragmentTable() {
        if (childOrdersTable != null && !childOrdersTable.isSubscribed()) {
            childOrdersTable.subscribe();
        }
    }

    public final void bindFragmentTable(OrderEditFragment f) {
        // Fragments without an adapter have no table to bind and are skipped.
        if (f.adapter() != null) {
            f.bindTable();
        }
    }

    /**
     * Counterpart of unbindFragmentTable: unsubscribes only a subscribed table.
     */
    public final void detachChildOrdersTable() {
        if (childOrdersTable != null && childOrdersTable.isSubscribed()) {
            childOrdersTable.unsubscribe();
        }
    }

    @Override
    public void submitOrder(Long initialOrderId, Long ocaGroupId) {
        orderEntry.submitOrder(initialOrderId, ocaGroupId);
    }

    public void requestOrderPreview() {
        orderEntry.requestOrderPreviewData(null, null, false);
    }

    @Override
    public void setMessageState(String messageState) {
        super.setMessageState(messageState);
    }

    @Override
    public void requestOrderPreviewData(Long initialOrderId, Long ocaGroupId, boolean clickOutside) {
        orderEntry.requestOrderPreviewData(initialOrderId, ocaGroupId, clickOutside);
    }

    public void resetOrderPreview() {
        orderEntry.resetOrderPreview();
    }

    public void onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy button) {
        orderEntry.onLimitTouched(button);
    }

    public void onSizeTouched(OrderEntryTelemetryManager.TouchedBy button) {
        orderEntry.onSizeTouched(button);
    }

    @Override
    public Account getAccount() {
        return orderEntry.getAccount();
    }

    @Override
    public boolean supportsCqeRequest() {
        return true;
    }

    public void initialize(SecType secType, boolean isValid, boolean isClosePrice) {
        orderEntry.recordTelemetry(secType, isValid, isClosePrice);
    }

    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
        // preview stays null until setPreview is called; once set, it follows the same account.
        if (preview != null) {
            preview.setAccount(account);
        }
    }

    public ChartPriceSelectSubscription getPreview() {
        return preview;
    }

    public void setPreview(ChartPriceSelectSubscription preview) {
        this.preview = preview;
        // Registered as a nested subscription so it follows this subscription's lifecycle.
        addSubscription(preview);
    }

    public void setOrderEnabled(boolean enabled) {
        orderEntry.setOrderEnabled(enabled);
    }

    @Override
    public void onSubscribeRequest() {
        // Child order state is set up and the table subscribed before the order logic subscribes.
        subscribeAccount();
        unbindFragmentTable();
        orderEntry.subscribe();
        getLogger().log(".onSubscribe", true);
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onUnsubscribeRequest() {
        // Reverse of onSubscribeRequest: logic cleanup, table unsubscribe, state release, listener
        // removal, then base handling last.
        orderEntry.cleanup();
        detachChildOrdersTable();
        unsubscribeAccount();
        getLogger().log(".onUnsubscribe", true);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        super.onUnsubscribeRequest();
    }

    public final void unbindFragment(OrderEditFragment fragment) {
        if (fragment.adapter() != null) {
            fragment.unbindTable();
        }
    }

    public void attachFragment(OrderEditFragment fragment) {
        orderEntry.setProvider(new OrderEditProvider(fragment));
    }

    @Override
    public void onPaused() {
        // Transient order state is cleared before the base pause handling.
        orderEntry.resetState();
        super.onPaused();
    }

    @Override
    public void handleOrderMessage(OrderResponse response) {
        super.handleOrderMessage(response);
        // Resets state after the base class has handled the response.
        orderEntry.resetState();
    }

    @Override
    public void onOrderRulesReceived(OrderRulesType type, JSONObject rulesObj) {
        orderEntry.requestRulesWithParams(type, rulesObj);
    }

    public ChildOrdersTable getChildOrdersTable(Long initialOrderId) {
        ensureChildOrdersTable(initialOrderId);
        return childOrdersTable;
    }

    /** The child orders listed under the ticket's order (none while there is no child orders table). */
    public java.util.Collection getOrders() {
        return childOrdersTable != null ? childOrdersTable.getRows() : java.util.Collections.emptyList();
    }

    public ChildOrdersTable ordersTable() {
        return childOrdersTable;
    }

    /**
     * Fixed-size list. Each table gets its own ArrayList copy.
     */
    public static final List CHILD_ORDER_FIELDS = Arrays.asList(
            FieldIds.SIDE,
            FieldIds.QUANTITY,
            FieldIds.ORDER_TYPE,
            FieldIds.LIMIT_PRICE,
            FieldIds.AUX_PRICE,
            FieldIds.STATUS,
            FieldIds.ORDER_DESCRIPTION);

    // creates the child orders table once, only when the feature is available
    public final void ensureChildOrdersTable(Long initialOrderId) {
        // When child orders are disabled in config the table stays null, and getChildOrdersTable
        // returns null.
        if (control.Control.getInstance().features().showChildOrders()) {
            // Created once only: a later initialOrderId is ignored while a table exists.
            if (childOrdersTable == null) {
                childOrdersTable = new ChildOrdersTable(initialOrderId, new ArrayList(CHILD_ORDER_FIELDS)) {
                    @Override
                    public String getModelName() {
                        return "OrderSubscription.ChildOrdersTableModel";
                    }

                    @Override
                    public String getEmptyMessage() {
                        return "oe";
                    }
                };
                ((TableConfig) childOrdersTable.getConfig()).setActive(false);
            }
        }
    }

    public void setOrderId(Long initialOrderId, boolean force) {
        orderEntry.updateSubscription(initialOrderId, force);
        // Child orders are refreshed in the logic before the table is ensured.
        ensureChildOrdersTable(initialOrderId);
    }

    public String getSubscriptionId() {
        return orderEntry.getSubscriptionId();
    }

    public void releaseActivityState(OrderEditActivity act) {
        if (childOrdersTable != null) {
            childOrdersTable.destroy();
        }
        super.releaseHandler(act);
    }

    @Override
    public void onActivityBound(Activity activity) {
        // The activity must be an OrderEditActivity. Binding detaches it from the order logic and
        // unbinds the fragment's table.
        onActivityAttached((OrderEditActivity) activity);
    }

    public void onActivityAttached(OrderEditActivity activity) {
        orderEntry.detachActivity(activity);
        unbindFragment(activity.fragment());
    }

    @Override
    public void onActivityUnbound(Activity activity) {
        onActivityReady((OrderEditActivity) activity);
    }

    public void onActivityReady(OrderEditActivity activity) {
    }
}
