/*
 * Ties the order edit fragment to the shared order entry logic and to the server subscription
 * lifecycle. The constructor seeds an order entry controller with the starting record, side,
 * session flag, quantity, order type and prices. It wraps that controller, with callbacks into the
 * fragment, in an OrderEditLogic, which it registers as presenter and to which most methods then
 * delegate. Preview results, placement and confirmation become view redraws or a submitted notice
 * to the view. subscribe and unsubscribe pair up the account, the logic's own subscription and a
 * recurring investment listener, and binding or attaching a fragment swaps in fresh callbacks for
 * it.
 */
package cylerel.impact.orders;

import account.Account;

import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.orders.OrderEditBase;
import cylerel.shared.activity.orders.OrderEntryController;
import cylerel.shared.activity.orders.OrderEntryViewListener;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;

import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

import cylerel.shared.activity.orders.OrderEditLogic;

import cylerel.shared.activity.orders.OrderSubscription;

import features.DisclaimerResult;

import pb.OrderPreviewMessages;

public class ImpactOrderEditSubscription extends OrderEditBase implements OrderEntryViewListener {
    /**
     * The single logic object the delegating methods go through; it is fixed at construction.
     */
    public final OrderEditLogic controller;
    /**
     * A plain flag with no effect inside this class; getReady and setReady only read and write it.
     */
    public boolean ready;

    public ImpactOrderEditSubscription(ImpactOrderEditFragment fragment, Record record,
                                       char side, boolean isRth, String quantity, OrderTypeToken orderType, Double lmtPrice, String auxPrice) {
        // The subscription key is produced by the fragment that creates this subscription.
        super(fragment.createSubscriptionKey());

        // The same callbacks object goes to both the controller and the logic, so both reach this
        // fragment through it.
        ImpactOrderEditCallbacks callbacks = new ImpactOrderEditCallbacks(fragment);
        OrderEntryController orderEntryController = new OrderEntryController(this, this, callbacks);
        orderEntryController
                .record(record)
                .side(side)
                .rth(isRth)
                .quantity(quantity)
                .orderType(orderType)
                .limitPrice(lmtPrice)
                .auxPrice(auxPrice);
        controller = new OrderEditLogic(orderEntryController, callbacks);
        setPresenter(controller);
    }

    public OrderPreviewMessages.OrderPreviewData getPreview() {
        return controller.getOrderPreview();
    }

    public void setPreview(OrderPreviewMessages.OrderPreviewData preview) {
        controller.showPreview(preview);
    }

    /** A preview's result came: the ticket is redrawn with it. */
    @Override
    public void onPreviewResult(java.util.Map data, Long status, Long conid, String contractName) {
        refreshView();
    }

    /** The order went out: the ticket is told (it keeps the id and closes). */
    @Override
    public void onOrderPlaced(Long orderId, Long secondId, boolean hasWarnings) {
        // A placement that arrives while no view is bound is dropped without notice.
        if (controller.view != null) {
            controller.view.onOrderSubmitted(orderId);
        }
    }

    /** The order was confirmed after its warnings: as placed. */
    @Override
    public void onOrderConfirmed(Long orderId, Long secondId) {
        // Confirmation reuses the placement path, with hasWarnings false.
        onOrderPlaced(orderId, secondId, false);
    }

    /** The ticket's state changed (e.g. after the hourglass): its view is redrawn. */
    @Override
    public void refreshState() {
        refreshView();
    }

    public void reloadController() {
        controller.reload();
    }

    public void updateMessage(String message) {
        controller.setMessage(message);
    }

    @Override
    public void onClear() {
        controller.clear();
    }

    public void attachFragment(ImpactOrderEditFragment fragment) {
        // New callbacks are built on each attach, so from then on the logic forwards to the given
        // fragment instead of the one it was created with.
        controller.setProvider(new ImpactOrderEditCallbacks(fragment));
    }

    @Override
    public Account currentAccount() {
        return controller.getAccount();
    }

    public DisclaimerResult getDisclaimer() {
        return controller.disclaimer();
    }

    public void updateSubscription(Long requestId, boolean overnightTradingAllowed) {
        controller.updateSubscription(requestId, overnightTradingAllowed);
    }

    @Override
    public void onRefresh() {
        controller.refresh();
    }

    @Override
    public void requestOrderPreviewData(Long requestId, Long macktest, boolean cqRequest) {
        controller.requestOrderPreviewData(requestId, macktest, cqRequest);
    }

    @Override
    public Record getCurrentRecord() {
        return controller.record();
    }

    public boolean getReady() {
        return ready;
    }

    @Override
    public boolean supportsCqeRequest() {
        return true;
    }

    @Override
    public void onFragmentAttached(ActivityFeatures activityFeatures) {
        super.onFragmentAttached(activityFeatures);
    }

    @Override
    public void submitOrder(Long requestId, Long macktest) {
        controller.submitOrder(requestId, macktest);
    }

    @Override
    public void refreshView() {
        // Every redraw in this class, including refreshState and preview results, goes through
        // updateView with false.
        controller.updateView(false);
    }

    @Override
    public void onOrderRulesReceived(OrderRulesType orderRulesType, JSONObject response) {
        controller.onOrderRules(orderRulesType, response);
    }

    public boolean isPreviewable() {
        return controller.isPreviewable();
    }

    @Override
    public void clearFailedOrderState() {
        // The failed order is cleared first, then its errors.
        controller.clearFailedOrder();
        controller.clearErrors();
    }

    @Override
    public void setOrderSubscription(OrderSubscription sub) {
        controller.setOrderSubscription(sub);
    }

    @Override
    public OrderSubscription getOrderSubscription() {
        return controller.getOrderSubscription();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The account subscription starts before the logic subscribes, and the recurring investment
     * listener is added last. unsubscribe undoes these in the same order, then calls super.
     */
    @Override public void subscribe() {
        subscribeAccount();
        controller.subscribe();
        RecurringInvestmentManager.instance().addListener(recurringListener);

    }

    public void resetOrder() {
        controller.resetOrder();
    }

    @Override public void onFragmentBound(ActivityFeatures results) {
        // The cast needs the bound object to be an ImpactOrderEditFragment, otherwise it throws
        // ClassCastException. The callbacks are replaced before the logic binds the fragment, so
        // it starts out working with the new fragment.
        ImpactOrderEditFragment imFragmentFromService = (ImpactOrderEditFragment) results;
        attachFragment(imFragmentFromService);
        controller.bindFragment(imFragmentFromService);
    }

    @Override public void unsubscribe() {
        unsubscribeAccount();
        controller.unsubscribe();
        RecurringInvestmentManager.instance().removeListener(recurringListener);
        super.unsubscribe();
    }
}
