package cylerel.shared.activity.orders;

import account.Account;

import control.Record;

import cylerel.activity.base.ActivityFeatures;

import features.DisclaimerResult;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

import org.json.JSONObject;

/**
 * The order logic of an order ticket screen (its subscription's presenter): the ticket's
 * OrderSubscription, with the calls the ticket's subscription makes under its own names (reload,
 * clear, submit, preview, rules, view refresh).
 */
public class OrderEditLogic extends OrderSubscription {
    private OrderSubscription m_orderSubscription = this;

    public OrderEditLogic(OrderEntryController controller, OrderEntryFragment view) {
        super(controller, view);
        // The quote row (primary) and the price cap row (secondary) the ticket's record is drawn
        // into (runWithState hands them their views).
        setPrimaryStatus(new QuoteStatus());
        setSecondaryStatus(new QuoteStatus());
    }

    /** Draws the record's quote (last, bid x ask) into its view when that is a text view. */
    public static class QuoteStatus extends subscription.StatusSubscription {
        /** The fields it draws are the ones the ticket's record asks (a listener's fields make the record's request). */
        @Override
        public fields.FieldSet fields() {
            return new fields.FieldSet(fields.FieldIds.LAST, fields.FieldIds.BID, fields.FieldIds.ASK);
        }

        @Override
        public void onRecordUpdate(Record record) {
            android.view.View view = view();
            if (record == null || !(view instanceof android.widget.TextView)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            if (record.lastPrice() != null) {
                text.append(record.lastPrice());
            }
            if (record.bid() != null || record.ask() != null) {
                if (text.length() > 0) {
                    text.append("  ");
                }
                text.append(record.bid() != null ? record.bid() : "-").append(" x ").append(record.ask() != null ? record.ask() : "-");
            }
            ((android.widget.TextView) view).setText(text);
        }
    }

    /** Requests the order's data again (status, rules, account). */
    public void reload() {
        resubscribe();
    }

    /** Shows the message on the ticket (its error line). */
    public void setMessage(String message) {
        if (view != null) {
            view.setErrorMessage(message);
        }
    }

    /** Drops the ticket's unsaved edits. */
    public void clear() {
        revertChanges();
    }

    /** The ticket view the logic drives from now on. */
    public void setProvider(OrderEntryFragment provider) {
        setOrderEntryView(provider);
    }

    public Account getAccount() {
        return getAccountOrDefault();
    }

    /** The record the ticket's order is for. */
    public Record currentRecordOwner() {
        return getRecord();
    }

    /** The ticket shows an existing order (it has the order's id). */
    public boolean hasOrderStatus() {
        return getOrderIdValue() != null;
    }

    public void setPending(boolean pending) {
        setPendingOrderFlag(pending);
    }

    @Override
    public void requestRules(Record record, char side, OrderRulesType type) {
        super.requestRules(record, side, type);
    }

    @Override
    public void setDefaultChar(char side) {
        super.setDefaultChar(side);
    }

    /** New order rules (or the current ones again on resume) go to the ticket, which applies them on its UI thread. */
    @Override
    protected void onRulesUpdated(OrderRulesResponse rules, char side) {
        if (view != null && rules != null) {
            view.processOrderRules(rules, side);
        }
    }

    /** Applies the order rules again (e.g. after the account changed). */
    public void reloadOrderRules() {
        processOrderRules();
    }

    public void resetOrderPreview() {
        clearOrderPreview();
    }

    /** Ends the logic's subscriptions and pending account lookup (the ticket is released). */
    public void cleanup() {
        cancelAccountLoader();
        performUnsubscribe();
    }

    /** The disclaimer the order needs shown (e.g. HSBC's); see DisclaimerResult. */
    public DisclaimerResult disclaimer() {
        return getCurrentStatus();
    }

    /** The order's status subscription moved to requestId; the rules are requested again when overnight trading changed. */
    public void updateSubscription(Long requestId, boolean overnightTradingChanged) {
        onSubscriptionUpdate(requestId, null, overnightTradingChanged);
    }

    public void refresh() {
        refreshUiLater();
    }

    public void requestOrderPreviewData(Long requestId, Long macktest, boolean cqRequest) {
        requestOrderPreview(getOrderView());
    }

    public Record record() {
        return getRecord();
    }

    public void submitOrder(Long orderId, Long fillPrice) {
        runSubmitAction(orderId, fillPrice);
    }

    /** Redraws the ticket; now re-checks the buttons at once, else later. */
    public void updateView(boolean now) {
        if (now) {
            checkButtonsNow();
        } else {
            refreshButtonsLater();
        }
        refreshUiLater();
    }

    /** Rules that came for the order (JSON) are applied to the ticket. */
    public void onOrderRules(OrderRulesType type, JSONObject rules) {
        if (rules != null) {
            onRulesApplied(new OrderRulesResponse(rules.toString()));
        }
    }

    /** The ticket shows an order preview before it is sent. */
    public boolean isPreviewable() {
        return view != null && view.supportsPreview();
    }

    public void clearFailedOrder() {
        clearFailedOrderState();
    }

    public void clearErrors() {
        clearErrorState();
    }

    public OrderSubscription getOrderSubscription() {
        return m_orderSubscription;
    }

    public void setOrderSubscription(OrderSubscription subscription) {
        m_orderSubscription = subscription != null ? subscription : this;
    }

    public void subscribe() {
        subscribeAll();
        // a live order's status is dropped by the unsubscribe before this (the connection back, a resume) and by subscribeOrderRules when its first reply has not come yet: ask again unless the order is known to be no longer active
        if (getRulesSubscriptionValue() != null && (!getRulesSubscriptionValue().getOrderRequest().hasOrder() || orders.OrderStatuses.isActive(getRulesSubscriptionValue().getOrderRequest().getOrdStatus()))) {
            getRulesSubscriptionValue().subscribe(true);
        }
    }

    public void unsubscribe() {
        performUnsubscribe();
    }

    /** Back to the order's defaults: pending requests dropped, edits reverted. */
    public void resetOrder() {
        resetRequests();
        revertChanges();
    }

    /** The ticket's fragment is bound: the logic resumes with it. */
    public void bindFragment(ActivityFeatures fragment) {
        resumeParent(fragment);
    }

    private handlers.OrderRecordHandler m_recordHandler;
    private Boolean m_orderEnabled;

    /** The part of the screen that shows the ticket's record; it gets the record at once. */
    public handlers.OrderRecordHandler getRecordHandler() {
        return m_recordHandler;
    }

    public void setRecordHandler(handlers.OrderRecordHandler handler) {
        m_recordHandler = handler;
        if (handler != null) {
            handler.bindRecord(getRecord());
        }
    }

    /** The ticket's screen was bound: the record handler draws on it (with the current record). */
    public void detachActivity(android.app.Activity activity) {
        if (m_recordHandler != null) {
            m_recordHandler.setActivity(activity);
            m_recordHandler.bindRecord(getRecord());
        }
    }

    /** Whether the ticket may send its order: while not, it counts as processing (its buttons wait). */
    public void setSubmitEnabled(boolean enabled) {
        setProcessing(!enabled);
    }

    /**
     * The holder's overnight support, refreshed before each submit: a change asks the order's
     * rules again (the overnight session has its own); the first value is only kept.
     */
    public void setOrderEnabled(boolean enabled) {
        Boolean previous = m_orderEnabled;
        m_orderEnabled = enabled;
        if (previous != null && previous != enabled) {
            if (getRulesResponse() != null) {
                requestRules(getRecord(), getDefaultCharValue(), OrderRulesType.ON_RESUME);
            }
        }
    }

    /** An order key (symbol, price, market) picked for the order: its price becomes the limit price; now: the ticket is redrawn at once. */
    public void setOrderKey(OrderKey key, boolean now) {
        Double price = key != null ? utils.NumberUtils.parseDouble(key.getPrice()) : null;
        if (price != null) {
            controller.setLimitPrice(price);
        }
        updateView(now);
    }

    /** A newly selected order key: the preview of the old price no longer applies. */
    public void selectOrderKey(OrderKey key) {
        if (key != null) {
            clearOrderPreview();
        }
    }

    /** The prices the ticket started with are dropped (no initial limit price, no preview of it). */
    public void resetPrices() {
        controller.setLimitPrice(null);
        clearOrderPreview();
    }

    /** The attached orders' (bracket) rules state is cleared. */
    public void resetAttachedOrders() {
        refreshActions(OrderRulesType.ATTACH_BRACKET);
    }

    /** The ticket's passing state (processing) ends, e.g. on pause or after an order reply. */
    public void resetState() {
        setProcessing(false);
    }

    /** Asks the order's rules of this type with these request parameters (current record and side). */
    public void requestRulesWithParams(OrderRulesType type, JSONObject params) {
        requestRulesWithParams(getRecord(), getDefaultCharValue(), type, params, null);
    }

    /** The id of the ticket's current rules request (null when none is out). */
    public String getSubscriptionId() {
        return rulesRequestId;
    }

    /** The account data rows were switched on or off: the current account's data is followed (and shown) or let go. */
    public void refreshAccountData() {
        if (cylerel.shared.persistent.PersistentConfig.instance.isOrderEditAccountData()) {
            addAccountListener(defaultAccount);
            updateBuyingPower();
            refreshFundsOnHold();
        } else {
            unsubscribeAccount(defaultAccount);
        }
    }

    /** The size the ticket was opened with becomes the order's starting quantity (controller's quantity). */
    public void setPredefinedSize(double size) {
        controller.quantity(java.math.BigDecimal.valueOf(size).stripTrailingZeros().toPlainString());
    }

    /** The size the ticket was opened with (setPredefinedSize), null when none was given. */
    public Double predefinedSize() {
        String quantity = controller.getQuantity();
        return quantity != null ? OrderUtils.parseDoubleOrNull(quantity) : null;
    }
}
