/*
 * Holds the state behind an exit-strategy screen that attaches a profit-taker limit leg and a
 * stop-loss stop leg either to an existing parent order (non-zero parentOrderId) or to an open
 * position (zero parentOrderId, through PositionOrderSource). Primary order rules arrive first and
 * lead to a request for secondary rules; secondary rules then build both legs in applyOrderRules,
 * which pushes them to the chart, asks for price probabilities and tells the bound
 * ExitStrategyActivity to redraw. The bound activity comes from activity() and can be null, so
 * each UI callback checks it first. On submit, buildOrderRequest copies the parent's fields into
 * an OrderDetails, and applyExitPrices appends one child order per enabled leg.
 */
package cylerel.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import control.Control;
import control.OrderPriceUtils;
import control.PriceRules;
import control.Record;

import handlers.OrderRecordHandler;

import cylerel.activity.contractdetails.ContractDetailsUtils;
import cylerel.activity.orders.orderconditions.ConditionsPayload;

import cylerel.app.R;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.activity.orders.AttachOrderHelper;
import cylerel.shared.activity.orders.OrderBaseActivity;
import cylerel.shared.activity.orders.OrderEntryCallbacks;
import cylerel.shared.activity.orders.OrderEntryController;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryViewListener;
import cylerel.shared.activity.orders.OrderRequest;
import cylerel.shared.chart.ChartModel;

import java.util.ArrayList;
import java.util.List;

import app.login.AccountSubscriptionKeys;

import orders.OrderDetails;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;

import pb.OrderPreviewMessages;

import portfolio.PortfolioPosition2;

import control.OrderSide;

import orders.OrderKey;
import probability.ProbabilityCallback;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;
import utils.NumberUtils;

public class ExitStrategySubscription extends OrderBaseActivity implements OrderEntryViewListener {

    /**
     * Wraps the OrderEntryController built in the constructor; rule requests,
     * subscribe/unsubscribe and the order handler all go through it.
     */
    public final SecondaryRulesController orderEntry;

    /**
     * Each leg keeps its price as text, read through getOrderId and parsed with the primary price
     * rules; its probability result is stored through setOrderHandle.
     */
    public final AttachOrderHelper profitTaker = new AttachOrderHelper(true);
    public final AttachOrderHelper stopLoss = new AttachOrderHelper(false);

    public final Record record;
    public final String positionKey;

    /**
     * Primary rules supply the PriceRules that buildOrderRequest, getExitPriceOf and
     * requestProbabilityIfNeeded dereference; secondary rules are what the legs are set up from.
     */
    public OrderRulesResponse primaryOrderRules;
    public OrderRulesResponse secondaryOrderRules;

    /**
     * mainOrder is assigned only by updateMainOrderFromOrderData, and only while it is still null;
     * orderSource is a PositionOrderSource in position mode, otherwise that same main order.
     */
    public OrderSubscription mainOrder;
    public OrderRequest orderSource;

    /**
     * Last status seen by checkFilledStatus, so the filled message fires only when the status
     * changes to Filled.
     */
    public String lastOrderStatus;

    /**
     * Zero selects position mode: no rules subscription is started in the constructor, and primary
     * rules lead straight to requestSecondaryRules.
     */
    public final long parentOrderId;

    /**
     * Set only in createDelegate; getChart dereferences it, so createDelegate must run before
     * anything that touches the chart.
     */
    public ChartSubscription activityHost;

    public final StatefulSubscriptionActivity.FinishState subscriptionState = new StatefulSubscriptionActivity.FinishState();
    public final StatefulSubscriptionActivity.ToastState messageHolder = new StatefulSubscriptionActivity.ToastState();

    /**
     * Customer tag of the last exit leg, kept so two legs created in the same millisecond still
     * get different tags.
     */
    public long lastRequestTime;

    /**
     * In position mode orderSource is ready at once; in parent-order mode it stays null until the
     * parent order's data arrives in updateMainOrderFromOrderData.
     */
    public ExitStrategySubscription(long parentOrderId, char side, Record record, String positionKey) {
        super(AccountSubscriptionKeys.ORDERS_KEY);
        this.record = record;
        this.parentOrderId = parentOrderId;
        this.positionKey = positionKey;

        if (parentOrderId == 0) {
            orderSource = new PositionOrderSource(side);
        }
        // Callbacks are built first because the controller takes them as a constructor argument.
        OrderEntryCallbacks callbacks = createActivityCallbacks();
        OrderEntryController controller = new OrderEntryController(this, this, callbacks);
        controller.record(record).side(side);

        this.orderEntry = new SecondaryRulesController(this, controller);
        // Only a parent order needs a rules subscription keyed by its id; position mode gets its
        // rules from requestInitialRules2 in onResume.
        if(parentOrderId != 0) {
            orderEntry.initRulesSubscription(parentOrderId, false);
        }

        // Registration comes last, after every final field is assigned.
        AccountSubscriptionKeys.register(this);
    }

    /**
     * The order handler lives on orderEntry, not on this object, so both accessors delegate to it.
     */
    public OrderRecordHandler getOrderSubscription() {
        return orderEntry.getHandlerField();
    }

    public void setOrderSubscription(OrderRecordHandler orderSubscription) {
        orderEntry.setHandler(orderSubscription);
    }

    /**
     * Builds a new callbacks object on each call; attachActivity and onOrderPlaced each create
     * their own. The controller's own request building and rule handling are left empty here,
     * since buildOrderRequest and the on…OrderRulesLoaded methods do that work.
     */
    public final OrderEntryCallbacks createActivityCallbacks() {
        return new OrderEntryCallbacks() {
            @Override
            public Activity getActivity() {
                return activity();
            }

            @Override
            public View findViewById(int id) {
                return null;
            }

            @Override
            public void onOrderSubmitted(Long id) {
                // The cast requires the bound activity to be an ExitStrategyActivity; when none is
                // bound the call is skipped.
                ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                if (activity != null) {
                    activity.onOrderSubmitted();
                }
            }

            @Override
            public void orderRequestFailed(String reason) {
                LogUtils.logError("orderRequestFailed reason=" + reason);
            }

            @Override
            public void processOrderRules(OrderRulesResponse rules, char tradeSide) {
            }

            @Override
            public OrderDetails createOrderRequest(boolean isPreview, boolean isIOC) {
                return null;
            }

            // Runs each time the parent order's data changes. Only the first call adopts the order
            // as mainOrder and orderSource; later calls only redraw the chart, notify the screen
            // and check for a fill.
            @Override
            public void updateMainOrderFromOrderData() {
                OrderSubscription order = getOrderEntryOf(ExitStrategySubscription.this).getOrderHolder().getOrderRequest();

                if(getMainOrderOf(ExitStrategySubscription.this) == null) {
                    setMainOrder(ExitStrategySubscription.this, order);
                    setOrderSource(ExitStrategySubscription.this, order);
                    // If primary rules have not arrived yet, onPrimaryOrderRulesLoaded requests
                    // secondary rules later, because by then mainOrder is no longer null.
                    if (getPrimaryOrderRulesOf(ExitStrategySubscription.this) != null) {
                        getOrderEntryOf(ExitStrategySubscription.this).requestSecondaryRulesForStatus(order, getPrimaryOrderRulesOf(ExitStrategySubscription.this));
                    }
                    else {
                        LogUtils.logError("orderRules not yet loaded - skipped requestSecondaryRules");
                    }

                    // Secondary rules that arrived before the parent order are applied again now,
                    // so the legs are set up against the new orderSource.
                    if(getSecondaryOrderRulesOf(ExitStrategySubscription.this) != null) {
                        applyOrderRulesOf(ExitStrategySubscription.this, getSecondaryOrderRulesOf(ExitStrategySubscription.this));
                    }
                }
                getChart().updateMainOrder(getMainOrderOf(ExitStrategySubscription.this));
                ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                if (activity != null) {
                    activity.onParentOrderUpdated();
                }
                // Lets a transition to Filled show the filled message once.
                refreshOrderStatus(ExitStrategySubscription.this);
            }

            @Override
            public void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData data) {
            }
        };
    }

    @Override
    public SubscriptionHandler createDelegate() {
        activityHost = new ExitStrategyChartSubscription(this);
        return activityHost;
    }

    @Override
    public String loggerName() {
        return "ExitStrategySubscription";
    }

    @Override
    public boolean isCostReportSupported() {
        return false;
    }

    /**
     * Pauses orderEntry before the base class unbinds, so the controller still sees the activity
     * while it pauses.
     */
    @Override
    public void onActivityUnbound(Activity activity) {
        detachActivity((ExitStrategyActivity) activity);
    }

    public void detachActivity(ExitStrategyActivity activity) {
        orderEntry.onActivityPaused(activity);
        super.onActivityUnbound(activity);
    }

    @Override
    public void onActivityBound(Activity activity) {
        attachActivity((ExitStrategyActivity) activity);
    }

    /**
     * The base class binds first so that activity() returns this screen; then the controller gets
     * fresh callbacks, is resumed, and the screen draws the state it already has.
     */
    public void attachActivity(ExitStrategyActivity activity) {
        super.onActivityBound(activity);
        orderEntry.setView2(createActivityCallbacks());

        orderEntry.onActivityResumed(activity);

        activity.onParentOrderLoaded();
    }

    public ChartSubscription getChartHost() {
        return activityHost;
    }

    public ChartModel getChart() {
        return activityHost.getChartView();
    }

    /**
     * At each subscribe: runs onRecordChanged on the UI thread (a position's price for its exit
     * orders), then asks for secondary rules with whatever primary rules are cached.
     */
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        postToUi(this::onRecordChanged);
        // primaryOrderRules can still be null here; it is passed to requestSecondaryRules as is.
        getOrderEntry().requestSecondaryRules(primaryOrderRules);
    }

    @Override
    public void onClear() {
        orderEntry.clear();
    }

    public Record getCurrentRecord() {
        return record;
    }

    /**
     * Needs a non-null orderSource and primary rules, since both are dereferenced without checks.
     * Returns null only when the position or order size is unknown, and submitOrder then sends
     * nothing.
     */
    private OrderDetails buildOrderRequest() {
        String symbol = record.getSymbol();
        OrderSubscription main = getMainOrder();
        OrderRequest orderSource = getOrderSource();
        Long parentOrderId = orderSource.orderId();

        // True for a position (no parent id) or for a parent that is Filled or Cancelled; false
        // while the parent is still working. It travels in setAllOrNone and decides in
        // createExitOrder whether each child is routed to the parent's permId or to the request's
        // exchange.
        boolean createOcaLinkedOrders;
        if (parentOrderId == null) {
            LogUtils.logWithFlag("createOrderRequest for position", true);
            createOcaLinkedOrders = true;
        } else {
            String status = main.getOrdStatus();
            if (StringUtils.isEqual(status, "Filled") || StringUtils.isEqual(status, "Cancelled")) {
                LogUtils.logWithFlag("createOrderRequest createOcaLinkedOrders: order status=" + status + "; cumFill=" + main.getCumFill(), true);
                createOcaLinkedOrders = true;
            } else {
                createOcaLinkedOrders = false;
            }
        }
        String extraInfo = main == null ? null : main.getExtraInfo();
        String account = orderSource.getAccount();
        OrderTypeToken orderType = OrderTypeToken.findByCode(orderSource.getType());
        String limitType = orderType.getCode();
        String tif = StringUtils.normalize(orderSource.getTif());
        // A missing parent price stays null through roundPrice and is then sent as
        // Double.MAX_VALUE in the create call.
        PriceRules priceRules = primaryOrderRules.getPriceRules();

        Character tradeSide = orderSource.side();
        Number qty = orderSource.getQuantity();
        // Example: a position with no quantity in the record gives null here, so the method
        // returns null and no request is made.
        if (qty == null) {
            LogUtils.logError("createOrderRequest error: unknown size");
            return null;
        }
        Double quantity = qty.doubleValue();
        Double shownQty = main == null ? null : main.getDisplay();
        Double limitPrice = priceRules.roundPrice(main == null ? null : priceRules.parsePrice(main.getLimit()));
        Double stopPrice = priceRules.roundPrice(main == null ? null : priceRules.parsePrice(main.getStopPrice()));
        Double offsetAmt = main == null ? null : main.getOffsetAmt();
        Double offsetPct = main == null ? null : main.getOffsetPct();
        Double trailAmt = main == null ? null : main.getTrailingAmt();
        Boolean outsideRth = main == null ? null : main.getOutsideRth();
        Boolean allOrNone = null;
        Boolean autoSubmitWhenEnabled = null;
        Character openCloseFlag = main == null ? null : main.getOptionAcct();
        Double stopLimitPrice = null; // GUESS: no order status field carries a stop-limit price
        String trailingUnit = main == null ? null : main.getTrailingAmtUnit();
        String decisionMaker = main == null ? null : main.getDecisionMaker();
        Boolean usePriceMgmt = main == null ? null : main.getUsePriceManagementAlgo();
        boolean isSimulate = false; // GUESS: no order status field says simulated
        // OrderDetails' slots as OrderFieldMappings writes them (as OrderEntryDataHolder fills them): action =
        // ACCOUNT, priceIncrement = size, tradeSide = SIDE, symbol = TYPE, currency = CONIDEX, clearingAccount =
        // TIF, permId = ORDER_ID (the parent order modified with its exit orders)
        OrderDetails request = OrderDetails.create(account, symbol, quantity, tradeSide, null, null,
                orderType, tradeSide != null ? tradeSide : ' ', limitPrice != null ? limitPrice : Double.MAX_VALUE,
                stopPrice != null ? stopPrice : Double.MAX_VALUE, orderType.getCode(), record.getConidEx().getConidEx(),
                tif, null, outsideRth, null, usePriceMgmt, false);
        // Null in position mode, which is also why createOcaLinkedOrders is true there.
        request.setPermId(parentOrderId);
        // The manual order time is copied only when the parent carries the flag; createExitOrder
        // copies the same pair onto each child.
        Boolean mOrderTimeUi = main == null ? null : main.getHasManualOrderTimeUi();
        if (mOrderTimeUi != null) {
            Long mOrderTime = main.getManualOrderTime();
            request.setETradeOnly(mOrderTimeUi);
            request.setOrderQuantity(mOrderTime);
        }

        request.setOpenClose(main == null || main.getOptionAcct() == null ? null : String.valueOf(main.getOptionAcct()));
        request.setTrailStopPrice(main == null ? null : priceRules.parsePrice(main.getStopPrice()));
        request.setFaGroup(main == null || main.getAllocationPercentage() == null ? null : String.valueOf(main.getAllocationPercentage()));
        request.setFaMethod(main == null ? null : main.getMuniComplianceStr());
        // Must be set before applyExitPrices, because createExitOrder reads it back through
        // isAllOrNone.
        request.setAllOrNone(createOcaLinkedOrders);

        // Conditions are carried over only when the JSON holds a non-empty condition list; only
        // the payload's root is serialized again and added as an aux parameter.
        String jsonPayload = main == null ? null : main.getOrderJsonPayload();
        if (StringUtils.isNotEmpty(jsonPayload)) {
            Gson gson = new GsonBuilder().create();
            ConditionsPayload payload = gson.fromJson(jsonPayload, ConditionsPayload.class);
            if (payload != null && !LogUtils.isEmpty(payload.getRoot().getConditionList())) {
                Gson builder = new GsonBuilder().create();
                String conditionsJson = builder.toJson(payload.getRoot());
                request.addAuxParam(conditionsJson);
            }
        }
        // Children are added last so they read the parent's final side, permId, allOrNone flag and
        // other fields.
        applyExitPrices(request);
        return request;
    }

    /**
     * Appends zero, one or two child orders, profit taker first, depending on which legs are
     * enabled.
     */
    public final void applyExitPrices(OrderDetails request) {
        if (profitTaker.isEnabled()) {
            addProfitTakerOrder(request);
        }
        if (stopLoss.isEnabled()) {
            addStopLossOrder(request);
        }
    }

    public OrderSubscription getMainOrder() {
        return mainOrder;
    }

    /**
     * Parses the leg's text with the primary price rules without rounding, so primary rules must
     * already be loaded.
     */
    public final double getExitPriceOf(AttachOrderHelper item) {
        String text = item.getOrderId();
        return primaryOrderRules.getPriceRules().parsePrice(text);
    }

    public AttachOrderHelper getProfitTaker() {
        return profitTaker;
    }

    public AttachOrderHelper getStopLoss() {
        return stopLoss;
    }

    /**
     * Unlike getExitPriceOf this rounds the value, and it returns null when the leg is disabled or
     * primary rules are missing.
     */
    public final Double getExitPriceValue(boolean isProfitTaker) {
        AttachOrderHelper leg = getExitLeg(isProfitTaker);
        if (leg.isEnabled()) {
            String value = leg.getOrderId();
            return primaryOrderRules != null ? primaryOrderRules.getPriceRules().roundPrice(primaryOrderRules.getPriceRules().parsePrice(value)) : null;
        }
        return null;
    }

    public void onRefresh() {
        orderEntry.requestInitialRules2();
    }

    @Override
    public void refreshState() {
    }

    public void resetOrderEntry() {
        orderEntry.resetRequests();
    }

    /**
     * Subscribes first, then either asks for rules or replays cached primary rules so the chart
     * and legs are rebuilt after a resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        orderEntry.subscribe();
        OrderRulesResponse orderRules = primaryOrderRules;
        if (orderRules == null) {
            orderEntry.requestInitialRules2();
        } else {
            onPrimaryOrderRulesLoaded(orderRules);
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes before the base class pauses, mirroring the order used in onResume.
        orderEntry.unsubscribe();
        super.onPause();
    }

    @Override
    public void onOrderConfirmed(Long permId, Long linkedId) {
        subscriptionState.startAction();
    }

    /**
     * Example: a parent still in Submitted with cumFill 100 is blocked with the partially-filled
     * message; a Filled parent passes, and buildOrderRequest then marks its exits for OCA linking.
     */
    public void submitOrder() {
        if (Control.getInstance().isLoggedIn()) {
            if (getOrderSource().orderId() != null) {
                OrderSubscription main = getMainOrder();
                Number cumFill = main.getCumFill();
                if (StringUtils.isEqual(main.getOrdStatus(), "Submitted") && cumFill != null && cumFill.doubleValue() > 0) {
                    setMessageState(strings.ResourceStrings.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            OrderDetails request = buildOrderRequest();
            if (request != null) {
                // The hourglass is shown only when a request is actually sent.
                showHourglass();
                Control.getInstance().requestOrderFill(request, getOrderContext());
            } else {
                LogUtils.logWarning("submit ignored - null orderRequest");
            }
        } else {
            LogUtils.logWarning("submit ignored - not logged in");
        }
    }

    @Override
    public void clearFailedOrderState() {
    }

    public OrderRulesResponse getOrderRules() {
        return primaryOrderRules;
    }

    /**
     * Caches the rules and pushes them to the chart. Without secondary rules it requests them for
     * the parent order if known, or for the position; a parent order not known yet is handled
     * later by updateMainOrderFromOrderData. Cached secondary rules are applied again instead.
     */
    public final void onPrimaryOrderRulesLoaded(OrderRulesResponse orderRules) {
        LogUtils.logWithFlag("onOrdersRulesLoaded: " + orderRules, true);
        this.primaryOrderRules = orderRules;
        pushRulesToChart();
        if (this.secondaryOrderRules == null) {
            if (this.mainOrder != null) {
                orderEntry.requestSecondaryRulesForStatus(this.mainOrder, orderRules);
            } else if(parentOrderId == 0) {
                orderEntry.requestSecondaryRules(orderRules);
            }
        } else {
            LogUtils.logWithFlag(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            applyOrderRules(this.secondaryOrderRules);
        }
    }

    /**
     * The default presets are only checked and logged; applyOrderRules runs even when a preset or
     * its price is missing.
     */
    public final void onSecondaryOrderRulesLoaded(final OrderRulesResponse orderRules) {
        LogUtils.logWithFlag("onSecondaryOrderRulesLoaded: " + orderRules, true);
        this.secondaryOrderRules = orderRules;

        OrderPresets insertion = orderRules.getDefaultPresets();
        OrderPreset defaultPreset = insertion == null ? null : insertion.getPreset();
        OrderPreset stopLossPreset;
        OrderPreset profitTakerPreset = defaultPreset == null ? null : defaultPreset.getProfitTakerPreset();
        stopLossPreset =  defaultPreset == null  ? null : defaultPreset.getStopLossPreset();
        if(profitTakerPreset == null || stopLossPreset == null ) {
            LogUtils.logError("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        } else {
            Double profitLP = profitTakerPreset.getLimitPrice();
            Double stopLP = stopLossPreset.getStopPrice();
            LogUtils.logWithFlag(" profitTakerLimitPrice=" + profitLP  + "; stopLossStopPrice=" + stopLP, true);
            if(PriceRules.isUnset(profitLP) || PriceRules.isUnset(stopLP)) {
                LogUtils.logError("invalid profitTakerLimitPrice=" + profitLP  + " or stopLossStopPrice=" + stopLP  + " comes in defaultOrderPreset of SecondaryRules");
            }
        }
        applyOrderRules(orderRules);
    }

    /**
     * Routes a rules response by its type, with anything not secondary treated as primary.
     */
    public void onOrderRulesLoaded(OrderRulesResponse orderRules) {
        if(OrderRulesType.secondary(orderRules.getRulesType())) {
            onSecondaryOrderRulesLoaded(orderRules);
        } else { // primary
            onPrimaryOrderRulesLoaded(orderRules);
        }
    }

    /**
     * Sets up both legs from the given rules against the current orderSource, redraws everything
     * through syncAll, then checks for a fill.
     */
    public final void applyOrderRules(OrderRulesResponse orderRules) {
        getProfitTaker().setupAttachOrder(orderRules, record, orderSource);
        getStopLoss().setupAttachOrder(orderRules, record, orderSource);
        syncAll();
        checkFilledStatus();
    }

    /**
     * Fills legs that are still empty and, in position mode, rebuilds both legs when the position
     * price changes, then syncs only if something changed.
     */
    private void onRecordChanged() {
        if (getChart().isPriceProbabilityReady()) {
            ExitStrategyActivity activity = (ExitStrategyActivity) activity();
            if (activity != null) {
                activity.onPriceProbabilityLoaded();
            }
        }
        boolean pt = applyDefinedExitPrice(profitTaker);
        boolean sl = applyDefinedExitPrice(stopLoss);
        boolean spn = orderSource instanceof PositionOrderSource;
        boolean needClear = false;
        if (spn) {
            PositionOrderSource source = (PositionOrderSource) orderSource;
            String positionPrice = source.getPositionPrice();
            // Example: on the first call currentPrice is null and the position price is "12.5", so
            // they differ; setCurrentPrice also stores "12.5" as initialPrice, and the legs are
            // rebuilt if secondary rules are loaded.
            if (!StringUtils.isEqual(source.getCurrentPrice(), positionPrice)) {
                source.setCurrentPrice(positionPrice);
                String value = profitTaker.getOrderId();
                String value1 = stopLoss.getOrderId();
                // Without secondary rules, a sync is still needed if both legs already hold text.
                needClear = !(StringUtils.isEmpty(value) || StringUtils.isEmpty(value1));
                if (secondaryOrderRules != null) {
                    LogUtils.logWithFlag("position price " + positionPrice + " changed/comes with delay, re-run to define InitialPrice", true);
                    profitTaker.setupAttachOrder(secondaryOrderRules, record, orderSource);
                    stopLoss.setupAttachOrder(secondaryOrderRules, record, orderSource);
                    needClear = true;
                }
            }
        }
        if (pt || sl || needClear) {
            LogUtils.logWithFlag("onRecordChanged definedProfitTakerPrice=" + pt + "; definedStopLossPrice=" + sl + "  =>  syncAll()", true);
            syncAll();
        }
    }

    /**
     * Touches only an empty leg, and only once secondary rules exist; returns true when that setup
     * gave the leg a price.
     */
    public final boolean applyDefinedExitPrice(AttachOrderHelper item) {
        boolean result = false;
        if (StringUtils.isEmpty(item.getOrderId()) && secondaryOrderRules != null) {
            item.setupAttachOrder(secondaryOrderRules, record, orderSource);
            result = !StringUtils.isEmpty(item.getOrderId());
        }
        return result;
    }

    /**
     * Order matters: linked orders go to the chart before the main order is redrawn, probabilities
     * are asked for afterwards, and the screen is notified on its UI thread.
     */
    public final void syncAll() {
        updateLinkedOrders();
        getChart().updateMainOrder(mainOrder);
        requestProbabilityIfNeeded();
        final ExitStrategyActivity activity = (ExitStrategyActivity) activity();
        if(activity != null) {
            activity.runOnUiThread(() -> notifyParentOrderLoaded(activity));
        }
    }

    public static void notifyParentOrderLoaded(ExitStrategyActivity activity) {
        activity.onParentOrderLoaded();
    }

    /**
     * Asks only for legs with no probability yet, profit taker first. The callback reads the
     * results back in that same order with a running index. Example: if only the stop loss lacks
     * one, prices holds one entry and index 0 goes to the stop loss.
     */
    public void requestProbabilityIfNeeded() {
        if(primaryOrderRules == null) {
            LogUtils.logError("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }
        Boolean isAvailable = record.getEstimatedPriceRangeAvailable();
        boolean isAvailableProbability = StringUtils.areEqual(isAvailable, Boolean.TRUE);
        if (isAvailableProbability) {
            OrderKey profitTakerProbability = profitTaker.getOrderHandle();
            OrderKey stopLossProbability = stopLoss.getOrderHandle();
            PriceRules priceRules = primaryOrderRules.getPriceRules();
            List<String> prices = new ArrayList<>();
            if (profitTakerProbability == null) {
                double p1 = priceRules.parsePrice(profitTaker.getOrderId());
                prices.add(Double.toString(p1));
            }
            if (stopLossProbability == null) {
                double p2 = priceRules.parsePrice(stopLoss.getOrderId());
                prices.add(Double.toString(p2));
            }
            if (!prices.isEmpty()) {
                String symbol = record.getSymbol();
                long now = System.currentTimeMillis();
                // The request expires after the chart's probability timeout, counted from now.
                long expires = now + ChartModel.PROBABILITY_TIMEOUT_MS;
                ProbabilityCallback handle = new ProbabilityCallback() {

                    @Override
                    public void onFailure(String reason) {
                        LogUtils.logError("IPriceProbabilityProcessor.fail: reason=" + reason);
                    }

                    @Override
                    public void onProbabilities(List bunch) {
                        if (!bunch.isEmpty()) {
                            int i = 0;
                            // The handles captured when the request was made decide which legs
                            // take results, not the legs' current state.
                            if (profitTakerProbability == null) {
                                i = setProbability(bunch, i, getProfitTakerOf(ExitStrategySubscription.this));
                            }
                            if (stopLossProbability == null) {
                                setProbability(bunch, i, getStopLossOf(ExitStrategySubscription.this));
                            }
                            ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                            if (activity != null) {
                                activity.onPriceProbabilityLoaded();
                            }
                        } else {
                            LogUtils.logError("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                        }
                    }

                    // Returns index + 1 even when the slot is missing or null, so the next leg
                    // still reads its own slot.
                    public final int setProbability(List data, int index, AttachOrderHelper helper) {
                        if (index < data.size()) {
                            OrderKey probability = (OrderKey) data.get(index);
                            if (probability != null) {
                                helper.setOrderHandle(probability);
                            } else {
                                LogUtils.logError("Null(-> not parcelable) probability arrived from server for index = " + index);
                            }
                        } else {
                            LogUtils.logError("no price probability comes from server for index=" + index);
                        }
                        return index + 1;
                    }
                };
                Control.getInstance().requestSubscriptionList(handle, symbol, expires, prices);
            }
        } else {
            LogUtils.logWithFlag("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + isAvailable + " for serverId=" + record.getServerId(), true);
        }
    }

    /**
     * Skipped while orderSource is null, which is the case in parent-order mode until the parent's
     * data arrives.
     */
    public void updateLinkedOrders() {
        if (orderSource != null) {
            ArrayList orders = new ArrayList<>();
            profitTaker.addIfEnabled(orders);
            stopLoss.addIfEnabled(orders);
            OrderRequest request = orderSource;
            getChart().applyLinkedOrders(orders, request);
        }
    }

    public final void pushRulesToChart() {
        getChart().applyOrderRules(primaryOrderRules);
    }

    public String getPositionKey() {
        return positionKey;
    }

    /**
     * Example: with both rules loaded, lastOrderStatus null and status Filled, the message shows;
     * the next call sees Filled twice and stays quiet. The status is stored even when rules are
     * missing, so a fill seen before the rules load shows no message later.
     */
    public final void checkFilledStatus() {
        OrderSubscription main = mainOrder;
        if (main != null) {
            String status = main.getOrdStatus();
            if (hasAllOrderRules() && !StringUtils.isEqual(lastOrderStatus, status)
                    && "Filled".equals(status)) {
                messageHolder.showText(ResourceStrings.getString(R.string.ORDER_HAS_BEEN_FILLED), 1);
            }
            lastOrderStatus = status;
        }
    }

    public boolean hasAllOrderRules() {
        return primaryOrderRules != null && secondaryOrderRules != null;
    }

    public void cancelOrderEntry() {
        orderEntry.resetRequests();
    }

    public SecondaryRulesController getOrderEntry() {
        return orderEntry;
    }

    public Record getPositionRecord() {
        return orderEntry.currentRecord();
    }

    @Override
    public void onOrderPlaced(Long permId, Long linkedId, boolean isBuy) {
        // The exit orders were accepted: the screen is told as its callbacks tell it (OrderBaseActivity
        // confirms only after warnings the user answered; an order without warnings is only placed).
        createActivityCallbacks().onOrderSubmitted(permId);
    }

    @Override
    public void onPreviewResult(java.util.Map data, Long status, Long conid, String contractName) {
    }

    /**
     * Returns null when neither leg yields a price; otherwise both extras are set, and one of them
     * may be null.
     */
    public Intent buildResultIntent() {
        Double profitTakerPrice = getExitPriceValue(true);
        Double stopLossPrice = getExitPriceValue(false);
        if (profitTakerPrice != null || stopLossPrice != null) {
            Intent result = new Intent();
            result.putExtra("cylerel.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            result.putExtra("cylerel.activity.exit.strategy.stop.loss.price", stopLossPrice);
            return result;
        }
        return null;
    }

    public AttachOrderHelper getExitLeg(boolean isProfitTaker) {
        return isProfitTaker ? profitTaker : stopLoss;
    }

    /**
     * Static accessors and setters through which the anonymous callbacks and the inner
     * PositionOrderSource reach this object's fields.
     */
    public static String getPositionKeyOf(ExitStrategySubscription subscription) {
        return subscription.positionKey;
    }

    public static Record getRecordOf(ExitStrategySubscription subscription) {
        return subscription.record;
    }

    public static OrderRulesResponse getPrimaryOrderRulesOf(ExitStrategySubscription subscription) {
        return subscription.primaryOrderRules;
    }

    public static SecondaryRulesController getOrderEntryOf(ExitStrategySubscription subscription) {
        return subscription.orderEntry;
    }

    public static OrderSubscription getMainOrderOf(ExitStrategySubscription subscription) {
        return subscription.mainOrder;
    }

    public static void setMainOrder(ExitStrategySubscription subscription, OrderSubscription mainOrder) {
        subscription.mainOrder = mainOrder;
    }


    public static void setOrderSource(ExitStrategySubscription subscription, OrderRequest orderSource) {
        subscription.orderSource = orderSource;
    }

    public static OrderRulesResponse getSecondaryOrderRulesOf(ExitStrategySubscription subscription) {
        return subscription.secondaryOrderRules;
    }

    public static void applyOrderRulesOf(ExitStrategySubscription subscription, OrderRulesResponse rulesResponse) {
        subscription.applyOrderRules(rulesResponse);
    }

    public static AttachOrderHelper getProfitTakerOf(ExitStrategySubscription subscription) {
        return subscription.profitTaker;
    }

    public static AttachOrderHelper getStopLossOf(ExitStrategySubscription subscription) {
        return subscription.stopLoss;
    }

    public static void refreshOrderStatus(ExitStrategySubscription subscription) {
        subscription.checkFilledStatus();
    }

    public OrderRequest getOrderSource() {
        return orderSource;
    }

    /**
     * Order source for an open position: a GTC LIMIT order with no order id and no cash quantity,
     * a side fixed at construction, and a size read from the record.
     */
    public class PositionOrderSource implements OrderRequest {
        public String getAccountId() {
            return getAccount();
        }

        @Override
        public String getSecurityType() {
            return getRecordOf(ExitStrategySubscription.this).secType();
        }

        public String initialPrice;
        public String currentPrice;

        /**
         * Without a position key the record's last price is used; a parsable price is reformatted
         * with the primary price rules, and text that does not parse is returned unchanged.
         */
        public String getPositionPrice() {
            String result = null;
            if (StringUtils.isNotEmpty(getPositionKeyOf(ExitStrategySubscription.this))) {
                PortfolioPosition2 position = null; // GUESS: the record keeps no positions by partition key (no caller passes one)
                if (position != null) {
                    result = position.getPrice();
                }
            } else {
                result = getRecordOf(ExitStrategySubscription.this).getLastPrice();
            }
            if (StringUtils.isNotEmpty(result) && ExitStrategySubscription.getPrimaryOrderRulesOf(ExitStrategySubscription.this) != null) {
                PriceRules priceRules = ExitStrategySubscription.getPrimaryOrderRulesOf(ExitStrategySubscription.this).getPriceRules();
                try {
                    double value = Double.parseDouble(result);
                    result = priceRules.formatPrice(value).toString();
                } catch (NumberFormatException e) {
                }
            }
            return result;
        }

        @Override
        public String getAccount() {
            return Control.getInstance().getSelectedAccount().getAccountId();
        }

        @Override
        public Number getQuantity() {
            // The size is made positive, since side carries the direction; for example a position
            // of -100 gives 100.
            Double number = NumberUtils.parseDouble(ContractDetailsUtils.getPositionQuantity(getRecordOf(ExitStrategySubscription.this), getPositionKeyOf(ExitStrategySubscription.this)));
            return number == null ? null : Math.abs(number);
        }

        @Override
        public String getTif() {
            return TimeInForce.GTC.getCode();
        }

        public final char side;

        public PositionOrderSource(char side) {
            this.side = side;
        }

        @Override
        public Character side() {
            return side;
        }

        @Override
        public Long orderId() {
            return null;
        }

        @Override
        public boolean hasCashQuantity() {
            return false;
        }

        @Override
        public String getType() {
            return OrderTypeToken.LIMIT.getCode();
        }

        public String getCurrentPrice() {
            return currentPrice;
        }

        /**
         * initialPrice keeps the first non-null price given here and is what getPriceOrFallback
         * returns; only setFallbackStatus replaces it later.
         */
        public void setCurrentPrice(String value) {
            currentPrice = value;
            if (initialPrice == null) {
                initialPrice = value;
            }
        }

        @Override
        public String getPriceOrFallback() {
            return initialPrice;
        }

        @Override
        public void setFallbackStatus(String value) {
            initialPrice = value;
        }
    }

    /**
     * Profit taker: a limit child at the leg's price, with a stop price of 0.
     */
    public final void addProfitTakerOrder(OrderDetails request) {
        double p = getExitPriceOf(profitTaker);
        createExitOrder(request, 0, OrderTypeToken.LIMIT, p);
    }

    /**
     * Stop loss: a stop child at the leg's price, with a limit price of 0.
     */
    public final void addStopLossOrder(OrderDetails request) {
        double p = getExitPriceOf(stopLoss);
        createExitOrder(request, p, OrderTypeToken.STOP, 0);
    }

    /**
     * Builds one exit child from the finished parent request and appends it. The child trades the
     * opposite side of the parent, so a buy parent gets sell exits, and it is always GTC.
     */
    public final void createExitOrder(OrderDetails request, double stopPrice, OrderTypeToken orderType, double limitPrice) {
        String tif = TimeInForce.GTC.getCode();

        Boolean isCsp = Boolean.FALSE;
        Boolean isIce = Boolean.FALSE;

        char side = OrderSide.fromCode(request.getTradeSide()).opposite().getCode();

        Boolean firm = request.getFirmQuoteOnly();
        String desc = request.getTimeInForce();
        boolean deferSend = request.isDeferSend();
        String route = null;
        // When the parent is not OCA-linked (a working parent order), the child is routed to the
        // parent's permId, or to the exchange if there is no permId.
        if (!request.isAllOrNone()) {
            Long permId = request.getPermId();
            route = permId != null ? permId.toString() : request.getExchange();
        }
        // Example: if both legs are created at time t, the first gets tag t and the second sees t
        // again and uses t + 1.
        long now = System.currentTimeMillis();
        if(now == lastRequestTime) {
            ++now;
        }
        String customerTag = Long.toString(now);
        this.lastRequestTime = now;
        // The same slots as the parent's (buildOrderRequest): the size, the exit side, TYPE, the parent's
        // CONIDEX and TIF; the customer tag is the leg's local order id.
        OrderDetails exitRequest = OrderDetails.create(request.getAction(), route,
                request.getPriceIncrement(),
                side,
                request.getTrailStopPrice(),
                null, orderType, side, limitPrice, stopPrice, orderType.getCode(), request.getCurrency(), tif, isCsp, isIce, customerTag,
                firm, deferSend);
        Boolean mOrderTime = request.getETradeOnly();
        if(mOrderTime != null) {
            Long mOrderSize = request.getOrderQuantity();
            exitRequest.setETradeOnly(mOrderTime);
            exitRequest.setOrderQuantity(mOrderSize);
        }

        // The same fixed group value is set on every exit child.
        String faGroup = "mexit";
        exitRequest.setFaGroup(faGroup);
        request.addChildOrder(exitRequest);
    }
}
