/*
 * Drives one order entry screen's conversation with the order server: it requests order rules,
 * keeps the latest rules response, asks for an order preview, and saves a cost report before an
 * order fill is requested. Each kind of request is wrapped in a host progress state: initial or
 * secondary rules, submit, preview, the cost report and algo fetch, and a compliance dialog. The
 * host shows these states and clears them when results arrive. Rules results are posted back
 * through RulesResponseTask and RulesApplyTask, and a complete initial response starts the algo
 * names fetch. The order is preview, which stores the preview and its cost JSON, then
 * saveCostReport with a timeout, then submitCostReport, which sends the fill.
 */
package cylerel.shared.activity.orders;

import fields.FieldIds;
import fields.FieldSet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import control.Control;
import control.OrderSide;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.AppHost;
import cylerel.shared.util.BaseUIUtil;

import http.HttpClient;
import http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.AlgoConfig;
import orders.AlgoRequestCache;
import orders.MuniCompliance;
import orders.OrderDetails;
import orders.OrderPresets;
import orders.OrderRulesCallback2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatuses;
import orders.OrderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pb.CostReportStats;
import pb.OrderPreviewCallback;
import orders.OrderSubmitCallback;
import util.ErrorInfo;
import preview.OrderPreviewListener;
import pb.OrderPreviewMessages;

import fields.AccountFields;

import res.StringIds;

import util.StringUtils;

import utils.AppUtils;
import utils.DeviceUtils2;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

import app.contract.ConidExchange;
import app.contract.SecType;

public abstract class BaseOrderSubscriptionLogic {
    /**
     * Receives rules and preview results; it is re-attached to the subscription on resume and on
     * applyRulesType.
     */
    private OrderEntryCallbacks view;
    /**
     * Field set passed as the preset for plain rules requests: the four default fields for bonds,
     * an empty set for every other security type.
     */
    private FieldSet rulesFieldSet;
    protected final OrderEntryController controller;
    private final OrderBaseActivity host;
    /**
     * Side char sent with rules requests; a response whose request carried a different char is
     * dropped in RulesApplyTask.
     */
    private char defaultChar;
    /**
     * Id of the rules request in flight, so a newer request or resetRequests can cancel it;
     * cleared when a response or error arrives.
     */
    protected String rulesRequestId;
    /**
     * Holds the id returned by the algo names request in CostReportAction, and is cancelled along
     * with the rules request.
     */
    String secondaryRequestId;
    /**
     * Latest applied rules; RulesApplyTask replaces it for initial-style types and only patches
     * its presets for attached, order type and price cap types.
     */
    protected OrderRulesResponse rulesResponse;
    /**
     * Order id given to the first initRulesSubscription call; null while entering a new order,
     * which makes rule errors show as a text message.
     */
    private Long orderId;
    /**
     * Shared and never changed; the constructor hands it only to bond contracts.
     */
    private static final FieldSet defaultSettings = new FieldSet(
            FieldIds.ORDER_TYPE,
            FieldIds.TIME_IN_FORCE,
            FieldIds.QUANTITY,
            FieldIds.PRICE);
    /**
     * When enabled and a preview carries JSON, the JSON is shown in an editable dialog before the
     * preview is applied.
     */
    public static final DeviceUtils2.Flag debugEuCostsReport = new DeviceUtils2.Flag("Debug EU Costs report");

    /**
     * Created once by initRulesSubscription; null until then, and several paths treat null as "no
     * pending request".
     */
    protected OrderSubmitter rulesSubscription;
    /**
     * Progress state for initial rules, started by runRulesAction for non-secondary types and
     * cleared by refreshActions.
     */
    private final StatefulSubscriptionActivity.ProgressState initialAction;
    /**
     * Progress state for secondary rules; a secondary response that arrives after this state
     * stopped showing is ignored.
     */
    private final StatefulSubscriptionActivity.ProgressState secondaryAction;
    private SubmitOrderAction submitAction;
    private OrderPreviewAction previewAction;
    private final CostReportAction costReportAction;
    /**
     * Last preview that had data; while it is set and has data, the preview action reuses it
     * instead of sending a new request.
     */
    protected OrderPreviewMessages.OrderPreviewData orderPreview;
    /**
     * Cost JSON from the last preview with data; saveCostReport only runs the save step when both
     * this and orderPreview are set.
     */
    protected JSONObject costReportJson;
    /**
     * Timeout timer for the cost report save; cancelled before every fill request and on timeout.
     */
    private Timer costReportTimer;
    /**
     * Counts save outcomes; a positive count is copied into the fill request's display size.
     */
    private final CostReportStats costReportStats = new CostReportStats();

    /**
     * A copy-on-write list, so the callbacks can clear and refill it while another thread iterates
     * over it.
     */
    private final Collection algoConfigList = new CopyOnWriteArrayList();
    /**
     * Shared by the algo names and algo params requests; each outcome first clears the cost report
     * progress state.
     */
    private final AlgoRequestCache.AlgoParamsCallback algoConfigCallback = new AlgoRequestCache.AlgoParamsCallback() {
        @Override
        public void onError(String data) {
            host.clearStateAsync(costReportAction);
            LogUtils.logError("BaseOrderSubscriptionLogic.requestAlgoConfigList failed:"
                    + data);
        }

        @Override
        public void onParams(AlgoConfig.Algo algo) {
            LogUtils.logInfo("BaseOrderSubscriptionLogic.onIbAlgoDetails:" + algo);
            host.clearStateAsync(costReportAction);
            // Matches the incoming algo to a stored entry by id, searching a snapshot of the list;
            // if no entry matches, the parameters are dropped but the update hook still runs.
            final List<AlgoConfig.Algo> filter = BaseUIUtil.filter(new ArrayList(algoConfigList), el -> StringUtils.isEqual(algo.getId(), ((AlgoConfig.Algo) el).getId()));
            if (!LogUtils.isEmpty(filter)) {
                AlgoConfig.Algo original = filter.get(0);
                original.setParameters(algo.getParameters());
            }
            onAlgoDetailsUpdated();
        }

        @Override
        public void onNames(Collection data) {
            host.clearStateAsync(costReportAction);
            // Replaces the whole list; clearing first keeps a repeated names response from adding
            // duplicates.
            algoConfigList.clear();
            algoConfigList.addAll(data);
            onCostReportReceived();
            if (LogUtils.isExtLogEnabled()) {
                LogUtils.logInfo("BaseOrderSubscriptionLogic.requestAlgoConfigList:");
                for (Iterator algoIterator = data.iterator(); algoIterator
                        .hasNext();) {
                            AlgoConfig.Algo algo = (AlgoConfig.Algo) algoIterator.next();
                            LogUtils.logInfo(algo.toString());
                        }
            }
        }
    };

    /**
     * The order of steps matters: host, view and record come from the controller before any state
     * object is built, because the states are inner instances of the host.
     */
    public BaseOrderSubscriptionLogic(OrderEntryController controller) {
        this.controller = controller;
        host = controller.getHost();
        Character c = controller.getDefaultChar();
        // Falls back to the default order side when the controller has no char.
        defaultChar = c != null ? c.charValue() : OrderSide.DEFAULT.getChar();
        setView2(controller.getView());
        SecType secType = SecType.fromCode(controller.getRecord().secType());
        rulesFieldSet = SecType.BOND.equals(secType) ? defaultSettings : new FieldSet();
        initialAction = host.new CancelableState();
        // The runnable clears this same state and reschedules the host's state check; it reads the
        // field only when it runs, after construction.
        secondaryAction = host.new ProgressState(host.isCostReportSupported(),
                new Runnable() {
                    @Override
                    public void run() {
                        secondaryAction.clearCurrentState();
                        host.scheduleCheckStates();
                    }
                });
        submitAction = new SubmitOrderAction();
        previewAction = new OrderPreviewAction();
        costReportAction = new CostReportAction();
    }

    protected static Control orderManager() {
        return Control.getInstance();
    }

    /**
     * Clears the progress state for the given type, but only once a rules response exists and
     * either no subscription exists yet or its request is still pending; otherwise the state stays
     * shown. The work is posted through AppHost, and nothing happens when there is no AppHost
     * instance.
     */
    protected void refreshActions(final OrderRulesType type) {
        final Runnable run = new Runnable() {
            public void run() {
                if ((getRulesResponse() != null)
                        && ((rulesSubscription == null)
                                || rulesSubscription.getOrderRequest().isPending())) {

                    if (type.secondary(type)) {
                        host.clearStateAsync(secondaryAction);
                    } else {
                        host.clearStateAsync(initialAction);
                    }
                    host.scheduleCheckStates();
                }
            }

        };
        AppHost appHost = AppHost.getInstance();
        if (appHost != null) {
            appHost.runOnUi(run);
        }
        }

    /**
     * Hook for subclasses; SubmitOrderAction calls it with forceRules set to true.
     */
    protected void onSubscriptionUpdate(Long orderId, Long orderPrice, boolean forceRules) {
    }

    public Double getLimitPrice() {
        return controller.getLimitPrice();
    }

    protected boolean isCostReportEnabled() {
        return LogUtils.boolOrDefault(controller.getCostReportEnabled(), false);
    }

    protected boolean isOcaEnabled() {
        return LogUtils.boolOrDefault(controller.getOcaEnabled(), false);
    }

    /**
     * Requires rulesSubscription to be set; initRulesSubscription posts this call only after
     * creating it.
     */
    protected final void applyRulesType() {
        rulesSubscription.attachListener(view);
    }

    /**
     * True only for a complete response to an initial-type request; RulesApplyTask then starts the
     * algo fetch for the record.
     */
    protected boolean isInitialRulesNeeded(OrderRulesResponse r, OrderRulesType type) {
        return r.isComplete() && type.initial(type);
    }

    protected void onSubscriptionStart() {
    }

    protected void onCostReportReceived() {
    }

    protected void onAlgoDetailsUpdated() {
    }

    protected void onRulesUpdated(OrderRulesResponse r, char c){
    }

    protected void onRulesFailed() {
    }

    protected void onRulesApplied(OrderRulesResponse r) {
    }

    /** The warnings of the order's preview (its messages), null while no preview came. */
    public Collection getOrderWarnings() {
        OrderPreviewMessages.OrderPreviewData preview = orderPreview;
        return preview != null ? preview.getMessages() : null;
    }

    protected Long getOrderIdValue() {
        return orderId;
    }

    public String getAccountId() {
        return controller.getAccountId();
    }

    public OrderRulesResponse getRulesResponse() {
        return rulesResponse;
    }

    /**
     * Stops the subscription while paused; on resume only the listener is attached again.
     */
    protected void onActivityPaused(Activity activity) {
        if (getRulesSubscriptionValue() != null) {
            getRulesSubscriptionValue().unsubscribe();
        }
    }

    protected void onActivityResumed(Activity activity) {
        if (getRulesSubscriptionValue() != null) {
            getRulesSubscriptionValue().attachListener(view);
        }
    }

    /**
     * Besides re-attaching, replays the stored rules to the subclass marked as ON_RESUME, so the
     * screen is rebuilt from the last response without a new request.
     */
    protected void onParentResumed(ActivityFeatures features) {
        if (getRulesSubscriptionValue() != null) {
            getRulesSubscriptionValue().attachListener(view);
        }
        if (rulesResponse != null) {
            rulesResponse.updateType(OrderRulesType.ON_RESUME);
            onRulesUpdated(rulesResponse, defaultChar);
        }
    }

    protected Record getRecord() {
        return controller.getRecord();
    }

    /**
     * Run after initial rules are applied; it fetches the algo names for the record's contract and
     * exchange.
     */
    private void applyRecord(Record record) {
        costReportAction.setCostReportToken(record.getConidExchange());
        costReportAction.startCostReportFetch();
    }

    /**
     * Fetches the parameters of one algo: the variant is its id and the record's conid is the
     * source.
     */
    protected void updateFromRecord(Record record, String variant) {
        costReportAction.setCostReportToken(record.getConidExchange());
        costReportAction.setCostReportId(variant);
        costReportAction.setCostReportSource(String.valueOf(record.getConid()));
        costReportAction.saveCostReportRequest();
    }

    /**
     * Skips the preview only when an order is given, its display name is empty, and its status is
     * null or done. For example, a done order with no display name is skipped, but the same order
     * with a display name is previewed. A null order always starts the preview.
     */
    protected void requestOrderPreview(OrderView order) {
        final Object status = order != null ? order.getOrdStatus() : null;
        if (order != null && !StringUtils.isNotEmpty(order.getDisplayName())
                && (status == null || OrderStatuses.isDone(status.toString()))) {

            LogUtils.logWithFlag(
                    String.format(
                            "OrderSubscriptionLogic ignored to request Order preview since order status is '%s'",
                            status),
                    true);
        } else {
            previewAction.startAction();
        }

    }

    protected void clearOrderPreview() {
        orderPreview = null;
    }

    protected void requestInitialRules() {
        runRulesAction(OrderRulesType.INITIAL);
    }

    /**
     * Secondary types use the secondary progress state and all others use the initial one, so each
     * kind can be cleared on its own.
     */
    protected void runRulesAction(final OrderRulesType type) {
        if (!type.secondary(type)) {
            initialAction.startAction();
        } else {
            secondaryAction.startAction();
        }
    }

    /**
     * Stores the values before starting, because runAction reads them from the action object.
     */
    protected void runSubmitAction(Long orderId, Long fillPrice) {
        submitAction.setSubmitOrderId(orderId);
        submitAction.setSubmitPrice(fillPrice);
        submitAction.startAction();
    }

    /**
     * Requires a rules response; the dialog is shown only when its muni compliance carries an
     * error.
     */
    protected void showDialogIfNeeded() {
        final MuniCompliance muniCompliance = getRulesResponse().getMuniCompliance();
        if (muniCompliance != null && muniCompliance.getError() != null) {
            CostReportDialogAction action = new CostReportDialogAction();
            action.startAction();
        }
    }

    public char getDefaultCharValue() {
        return defaultChar;
    }

    protected void setDefaultChar(char c) {
        defaultChar = c;
    }

    protected OrderSubmitter getRulesSubscriptionValue() {
        return rulesSubscription;
    }

    protected void requestRules(Record r, char c, OrderRulesType type) {
        requestRulesWithParams(r, c, type, null, rulesFieldSet);
    }

    /**
     * A null type is logged and no request is sent. Otherwise it shows progress, cancels both
     * earlier requests so a stale reply cannot be applied, and sends the new one. Only
     * rulesRequestId takes the new id.
     */
    protected void requestRulesWithParams(Record r, char c, OrderRulesType type,
            JSONObject secondaryPresetsJson, FieldSet preset) {

        if (type == null) {
            LogUtils.logError(
                    "Order rules request type is null! Cannot request order rules.");
            return;
        }

        final String conidEx = r.getConidEx().getConidEx();
        LogUtils.logWithFlag("Requesting rules for conidEx=" + conidEx, true);
        runRulesAction(type);
        orderManager().cancelRequest(rulesRequestId);
        orderManager().cancelRequest(secondaryRequestId);
        // The callback captures type, conidEx, side char and record, so the reply can be checked
        // against the screen's state when it arrives.
        rulesRequestId = orderManager().sendOrderWithAll(conidEx, c,
                                buildRulesParams(type, secondaryPresetsJson),
                                new RulesRequestCallback(type, conidEx, c, r),
                                preset,
                                LogUtils.boolOrDefault(controller.getCostReportEnabled(), false));
    }

    /**
     * Accepts only a secondary type with non-null presets; either failure is logged with a stack
     * trace and no request is sent. Secondary requests send no field-set preset.
     */
    protected void requestSecondaryRules(OrderRulesType type, JSONObject secondaryJson) {
        if (!type.secondary(type)) {
            LogUtils.logErrorWithCause("OrderSubscription invalid non secondary request type! "
                    + type, new Exception());
        } else if (secondaryJson == null) {
            LogUtils.logErrorWithCause("OrderSubscription null secondary presets JSON! ",
                    new Exception());
        } else {
            requestRulesWithParams(getRecord(), getDefaultCharValue(), type, secondaryJson,
                    null);
        }
    }

    /**
     * Last step before the fill: it stops the timeout, copies a positive stats count into the
     * display size, and adds the "data" object of the cost JSON as auxiliary params. The host's
     * cost JSON is preferred over the preview's. If reading "data" throws, it is logged and null
     * is passed on.
     */
    private void submitCostReport(OrderDetails orderDetails, OrderSubmitCallback callback) {
        cancelCostReportTimer();
        final int f = costReportStats.getCount();
        if (StringUtils.isPositive(f)) {
            orderDetails.setDisplaySize(f);
            LogUtils.logWithFlag("BaseOrderSubscriptionLogic reporting costReportStats:"
                    + costReportStats, true);
        }
        JSONObject costJson = costReportJson;
        if (host.getCostReportJson() != null) {
            costJson = host.getCostReportJson();
        }
        if (costJson != null) {
            JSONObject data = null;
            try {
                data = costJson.getJSONObject("data");
            } catch (JSONException e) {
                LogUtils.logException(e);
            }
            orderDetails.addAuxParams(data);
        }
        Control.getInstance().requestOrderFill(orderDetails, callback);
    }

    /**
     * Without both a preview and its cost JSON, the fill is sent straight away. Otherwise the save
     * runs under a timer, and whichever of success, error or timeout comes first records its stat
     * and calls submitCostReport.
     */
    protected void saveCostReport(final OrderDetails orderDetails, final OrderSubmitCallback resultCallback) {
        if ((orderPreview != null) && (costReportJson != null)) {
            cancelCostReportTimer();
            // Both outcomes hop to the UI thread before recording stats and submitting, so the
            // fill is requested from one thread whatever thread reported.
            final ICostReportCallback callback = new CostReportCallback(new ResultCallback() {
                public void onError(String error) {
                    BaseUIUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            finishFailure(orderDetails, resultCallback);
                        }
                    });
                }

                public void onSuccess(Object o) {
                    handleSuccess((String) o);
                }

                public void handleSuccess(String data) {
                    BaseUIUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            finishSuccess(orderDetails, resultCallback);
                        }
                    });
                }

                public void finishSuccess(OrderDetails orderDetails, OrderSubmitCallback resultCallback) {
                    costReportStats.recordSuccess();
                    submitCostReport(orderDetails, resultCallback);
                }

                public void finishFailure(OrderDetails orderDetails, OrderSubmitCallback resultCallback) {
                    costReportStats.recordFailure();
                    submitCostReport(orderDetails, resultCallback);
                }
            });

            // A fresh timer for each save, so cancelCostReportTimer can stop exactly this attempt.
            costReportTimer = new Timer();
            // timeout in seconds from the preview, at most 10 seconds
            final int timeoutMs = Math.min(LogUtils.intOrDefault(orderPreview.getTimeoutSeconds(), 2), 10) * 1000;
            costReportTimer.schedule(new TimerTask() {
                public void run() {
                    BaseUIUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            handleTimeout(callback, timeoutMs);
                        }
                    });
                }

                // The timeout goes through onMessage. That marks the save as completed with an
                // error, so a late HTTP result is ignored and the fill is sent only once.
                private void handleTimeout(ICostReportCallback callback, int timeoutMs) {
                    costReportStats.recordTimeout();
                    cancelCostReportTimer();
                    callback.onMessage(String.format("Cost report timeout(%s ms)", new Object[]{
                            Integer.valueOf(timeoutMs)}));
                }
            }, (long) timeoutMs);
            OrderUtils.requestCostReport(getRecord().secType(), costReportJson,
                    ICostReportCallback.CostReportType.SAVE, callback);
        } else {
            submitCostReport(orderDetails, resultCallback);
        }
    }

    CostReportStats getCostReportStats() {
        return costReportStats;
    }

    /**
     * Builds the FG flag array and adds it to the given JSON; a caller's object is changed in
     * place, and a null gives a new object. Example: cost report enabled, a secondary type with
     * flagged presets, and OCA not supported give FG = ["JPS","CLS","SCN","SBR","BR"]. A
     * JSONException is logged and null is returned.
     */
    private JSONObject buildRulesParams(OrderRulesType type,
            JSONObject secondaryPresetsJson) {
        try {
            if (secondaryPresetsJson == null) {
                secondaryPresetsJson = new JSONObject();
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("JPS");
            if (LogUtils.boolOrDefault(controller.getCostReportEnabled(), false)) {
                jsonArray.put("CLS");
            }
            if (OrderRulesType.secondary(type)) {
                OrderRulesResponse r = getRulesResponse();
                jsonArray.put("SCN");
                jsonArray.put("SBR");
                // BR is added only when the stored rules have presets and they are flagged.
                if (r != null && r.getPresets() != null && r.getPresets().isFlagged()) {
                    jsonArray.put("BR");
                }
            }
            if (LogUtils.boolOrDefault(controller.getOcaSupported(), false)) {
                jsonArray.put("OCA");
            }
            secondaryPresetsJson.put("FG", jsonArray);
            return secondaryPresetsJson;
        } catch (JSONException e1) {
            LogUtils.logErrorWithCause(e1.getMessage(), e1);
        }
        return null;
    }

    /**
     * Any preview messages are shown with their error info, and the view then gets an empty
     * preview instead of the data. Only a preview without messages reaches the view.
     */
    protected void handlePreviewData(OrderPreviewMessages.OrderPreviewData data) {
        final List message = data.getMessages();
        if (!message.isEmpty()) {
            host.showMessagesWithCqe(message, data.getErrorInfo());
            sendEmptyPreview();
        } else {
            getView().onOrderPreviewData(data);
        }

    }

    protected void sendEmptyPreview() {
        getView().onOrderPreviewData(new OrderPreviewMessages.OrderPreviewData());
    }

    protected Collection getAlgoConfigList() {
        return algoConfigList;
    }

    /**
     * Only the first call does anything; later calls keep the first order id and subscription. The
     * listener is attached on the UI queue while the hook runs now. The subscription subscribes
     * only while the host is active.
     */
    public void initRulesSubscription(Long identifier, boolean forceRules) {
        if (rulesSubscription == null) {
            orderId = identifier;
            rulesSubscription = new OrderSubmitter(controller.getOrderHost(), orderId);
            host.postToUi(new Runnable() {
                public void run() {
                    applyRulesType();
                }
            });
            onSubscriptionStart();
            if (host.isActive()) {
                // The flag is true when rules are forced or the order request is still pending.
                // For example, forceRules false with a request that is not pending gives false.
                boolean z = true;
                if (!forceRules && !rulesSubscription.getOrderRequest().isPending()) {
                    z = false;
                }
                rulesSubscription.subscribe(z);
            }
        }
    }

    private void cancelCostReportTimer() {
        if (costReportTimer != null) {
            costReportTimer.cancel();
            costReportTimer = null;
        }
    }

    protected void refreshInitialState() {
        refreshActions(OrderRulesType.INITIAL);
    }

    protected OrderEntryCallbacks getView() {
        return view;
    }

    public void setView2(OrderEntryCallbacks view) {
        this.view = view;
    }

    /**
     * Cancels both rules-related requests and the preview, and forgets their ids so later
     * responses are not matched to them.
     */
    public void resetRequests() {
        Control control = Control.getInstance();
        control.cancelRequest(rulesRequestId);
        control.cancelRequest(secondaryRequestId);
        rulesRequestId = null;
        secondaryRequestId = null;
        previewAction.cancelPreview();
    }

    /**
     * Runs after an order is submitted: the subscription update hook gets the submitted id and
     * price, and then the state's display reports the submission.
     */
    private final class SubmitOrderAction extends StatefulSubscriptionActivity.ImmediateState {
        private Long submitOrderId;
        private Long submitPrice;

        SubmitOrderAction() {
            BaseOrderSubscriptionLogic.this.host.super(false);
        }

        public void runAction() {
            onSubscriptionUpdate(submitOrderId, submitPrice, true);
        }

        void setSubmitOrderId(Long submitOrderId2) {
            this.submitOrderId = submitOrderId2;
        }

        void setSubmitPrice(Long submitPrice2) {
            this.submitPrice = submitPrice2;
        }

        /**
         * Acts only while the host has an activity. It reports the subscription's order id, or the
         * submitted id when none is set. It then requests fresh initial rules unless the order
         * request is still pending, in which case it just clears itself.
         */
        public void onShow() {
            if (host.activity() != null) {
                Long orderIdValue = getOrderIdValue();
                if (orderIdValue == null) {
                    orderIdValue = submitOrderId;
                }
                view.onOrderSubmitted(orderIdValue);
                if (getRulesSubscriptionValue() == null
                        || !getRulesSubscriptionValue().getOrderRequest().isPending()) {
                    requestInitialRules();
                } else {
                    host.clearStateAsync(this);
                }
            }
        }

        public void onStop() {
        }
    }

    /**
     * Sends at most one preview request at a time; previewRequestId marks one as in flight and is
     * guarded by previewLock, because callbacks and cancelPreview can run on other threads.
     */
    private final class OrderPreviewAction extends StatefulSubscriptionActivity.ImmediateState {
        private String previewRequestId;
        private final Object previewLock = new Object();

        OrderPreviewAction() {
            BaseOrderSubscriptionLogic.this.host.super(true);
        }

        /**
         * Checks in order: a preview already in flight means the call is ignored; a stored preview
         * with data is re-sent to the view; otherwise a new request is built. A request the view
         * rejects as invalid becomes a message state and an empty preview.
         */
        public void runAction() {
            synchronized (previewLock) {
                if (!StringUtils.isEmpty(previewRequestId)) {
                    LogUtils.logWithFlag(
                            String.format(
                                    "OrderPreview request was ignored since previews [%s] already in progress.",
                                    previewRequestId),
                            true);
                    return;
                }
            }
            if (orderPreview == null || !orderPreview.hasData()) {
                OrderDetails request;
                try {
                    request = getView().createOrderRequest(false, false);
                } catch (InvalidDataException e) {
                    host.setMessageState(e.getMessage());
                    getView().onOrderPreviewData(new OrderPreviewMessages.OrderPreviewData());
                    LogUtils.logErrorWithCause(
                            String.format("OrderPreview request failed due '%s'", new Object[]{
                                    e.getMessage()}), e);
                    return;
                }
                OrderPreviewMessages request2 = new OrderPreviewMessages();
                request.writeTo(request2);
                // The id is recorded before sending, so a second runAction during the send sees
                // the request as in flight.
                previewRequestId = AccountFields.REQUEST_FACTORY.newRequestId(request2);
                String sendMessage = Control.getInstance().sendMessage(request2,
                        new OrderPreviewListener(new OrderPreviewCallback() {
                            @Override
                            public void onError(String requestId, ErrorInfo errorInfo) {
                                host.requestCqe(requestId, errorInfo);
                                synchronized (previewLock) {
                                    previewRequestId = null;
                                }
                                LogUtils.logError(String.format("OrderPreview request failed due '%s'",
                                            requestId));
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                onError(errorMessage, null);
                                sendEmptyPreview();
                            }

                            @Override
                            public void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData orderPreviewData) {
                                if (orderPreviewData.hasData()) {
                                    orderPreview = orderPreviewData;
                                    costReportJson = orderPreview.getJsonData();
                                    costReportStats.markStarted();
                                }
                                if (Control.isDebugMode()) {
                                    LogUtils.logWithFlag("OrderPreview data:" + orderPreviewData, true);
                                }
                                JSONObject jsonData = orderPreviewData.getJsonData();
                                if (jsonData == null ||
                                        !BaseOrderSubscriptionLogic.debugEuCostsReport.isEnabled()) {
                                    applyPreview(orderPreviewData);
                                } else {
                                    showPreviewWithJson(orderPreviewData, jsonData);
                                }
                            }
                        }));
                // An empty id from sendMessage means the request never left. The in-flight mark is
                // cleared so a later call can retry, and the view gets an empty preview.
                if (StringUtils.isEmpty(sendMessage)) {
                    synchronized (previewLock) {
                        previewRequestId = null;
                    }
                    getView().onOrderPreviewData(new OrderPreviewMessages.OrderPreviewData());
                    LogUtils.logWithFlag(
                            "OrderPreview request failed to send, probably not connected yet.", true);
                }
            } else {
                LogUtils.logInfo("OrderPreview is not requested because it's already present in subscription. Initializing preview with existing response.");
                getView().onOrderPreviewData(orderPreview);
                return;
            }
        }

        private void showPreviewWithJson(final OrderPreviewMessages.OrderPreviewData data,
                                         final JSONObject json) {
            BaseUIUtil.runOnUiThread(new Runnable() {
                public void run() {
                    showJsonDialog(json, data);
                }
            });
        }

        /**
         * Stores the preview again so the JSON edited in the debug dialog replaces costReportJson.
         * It then hands the preview on and clears the in-flight mark last, so no new preview
         * starts before this one is handled.
         */
        private void applyPreview(OrderPreviewMessages.OrderPreviewData data) {
            if (data.hasData()) {
                orderPreview = data;
                costReportJson = orderPreview.getJsonData();
            }
            if (Control.isDebugMode()) {
                LogUtils.logWithFlag("OrderPreview data:" + data, true);
            }
            handlePreviewData(data);
            synchronized (previewLock) {
                previewRequestId = null;
            }
        }

        public void onJsonDialogDismissed(OrderPreviewMessages.OrderPreviewData data, DialogInterface dialog1) {
            applyPreview(data);
        }

        // lets the cost report JSON be edited before it is used
        private void showJsonDialog(JSONObject json, final OrderPreviewMessages.OrderPreviewData data) {
            final Context context = getView().getActivity();
            final EditText editText = new EditText(context);
            editText.setText(json.toString());
            new AlertDialog.Builder(context).setView(editText)
                    .setTitle("EU Cost Report JSON")
                    .setMessage("This JSON will be sent to external service to get PDF")
                    .setPositiveButton("OK",
                            (dialog, which)->sendEditedJson(data, editText, context, dialog, which))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            onJsonDialogDismissed(data, dialog);
                        }
                    })
                    .create()
                    .show();
        }

        /**
         * Text that does not parse leaves the preview's JSON unchanged and shows a toast; the
         * preview is still applied when the dialog closes.
         */
        private void sendEditedJson(OrderPreviewMessages.OrderPreviewData data, EditText editText, Context context,
                                    DialogInterface dialog, int which) {
            try {
                data.setJsonData(new JSONObject(editText.getText().toString().trim()));
            } catch (JSONException e) {
                Toast.makeText(context, "Report was not updated. Can't parse JSON", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Cancels on the server only when an id is set, but always clears the mark so a new
         * preview can start.
         */
        void cancelPreview() {
            synchronized (previewLock) {
                if (StringUtils.isNotEmpty(previewRequestId)) {
                    Control.getInstance().cancelRequest(previewRequestId);
                }
                previewRequestId = null;
            }
        }

    }

    /**
     * Progress state shared by the algo names and algo params requests; the token, source and id
     * must be set before either request starts.
     */
    private final class CostReportAction extends StatefulSubscriptionActivity.CancelableState {
        private ConidExchange costReportToken;
        private String costReportSource;
        private String costReportId;

        CostReportAction() {
            BaseOrderSubscriptionLogic.this.host.super();
        }

        public void setCostReportToken(ConidExchange token) {
            costReportToken = token;
        }

        public void setCostReportId(String id) {
            costReportId = id;
        }

        public void setCostReportSource(String source) {
            costReportSource = source;
        }

        /**
         * Only the names request's id is stored, so resetRequests and the next rules request can
         * cancel it.
         */
        public void startCostReportFetch() {
            startAction();
            secondaryRequestId =
                    AlgoRequestCache.getInstance().requestAlgoNames(costReportToken, algoConfigCallback);
        }

        public void saveCostReportRequest() {
            startAction();
            AlgoRequestCache.getInstance().requestAlgoParams(costReportToken, costReportSource,
                    costReportId, BaseOrderSubscriptionLogic.this.algoConfigCallback);
        }
    }

    /**
     * Blocking dialog for a muni compliance error; it cannot be cancelled, and confirming closes
     * the activity.
     */
    private final class CostReportDialogAction extends StatefulSubscriptionActivity.DialogState {

        CostReportDialogAction() {
            BaseOrderSubscriptionLogic.this.host.super();
        }

        /**
         * Reads the compliance again when the dialog is built; if the rules have gone by then, the
         * dialog shows no message.
         */
        public Dialog createDialog() {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getView().getActivity());
            MuniCompliance muniCompliance = null;
            if (getRulesResponse() != null) {
                muniCompliance = getRulesResponse().getMuniCompliance();
            }
            if (muniCompliance != null) {
                builder.setMessage((muniCompliance).getError());
            }
            builder.setPositiveButton(
                    StringIds.confirm,
                    (arg0, arg1) -> onConfirmed(arg0, arg1));
            builder.setCancelable(false);
            return builder.create();
        }

        private void onConfirmed(DialogInterface arg0, int arg1) {
            getView().getActivity().finish();
            clearCurrentState();
        }
    }

    /**
     * First hop of a rules reply: AppHost runs this, and it then posts RulesApplyTask through the
     * host, so the reply is applied in the host's UI queue.
     */
    protected final class RulesResponseTask implements Runnable {
        private final OrderRulesResponse response;
        private final RulesRequestCallback requestCallback;

        public RulesResponseTask(RulesRequestCallback c, OrderRulesResponse response) {
            this.requestCallback = c;
            this.response = response;
        }

        @Override
        public void run() {
                host.postToUi(new RulesApplyTask(this));
        }
    }

    private class RulesApplyTask implements Runnable {
        private final RulesResponseTask responseTask;

        public RulesApplyTask(RulesResponseTask task) {
            this.responseTask = task;
        }

        /**
         * Tags the reply with the request type and clears the request id. The reply is ignored
         * when it is secondary and its progress state has closed. It is also ignored when its side
         * char or contract no longer match the screen, because the user changed them after the
         * request. Otherwise it is merged or stored according to the type.
         */
        @Override
        public void run() {
            responseTask.response.updateType(responseTask.requestCallback.type);
            rulesRequestId = null;
            LogUtils.logWithFlag(
                    "RequestRules OK. conidEx="
                            + responseTask.requestCallback.conidEx + "; Response: "
                            + responseTask.response,
                    true);
            if (OrderRulesType.secondary(responseTask.requestCallback.type)
                    && !secondaryAction.isShowing()) {
                LogUtils.logWarning(
                        "Ignoring Secondary Order Rules response as user has closed hourglass state.");
            } else if (responseTask.requestCallback.defaultChar != defaultChar ||
                    !responseTask.requestCallback.conidEx.equals(getRecord()
                            .conidExch())) {
            } else {
                if (rulesResponse != null) {
                    rulesResponse.updateType(responseTask.requestCallback.type);
                }

                // Attached types add the reply's presets to the current presets; the stored
                // response is not replaced and onRulesApplied is not called.
                if (OrderRulesType.attached(responseTask.requestCallback.type)) {
                    OrderPresets currentPresets =
                            rulesResponse != null ? rulesResponse.getPresets() : null;
                    OrderPresets.attachPreset(responseTask.requestCallback.type, currentPresets,
                            responseTask.response.getPresets());
                } else if (OrderRulesType.ORDER_TYPE_CHANGE == responseTask.requestCallback.type) {
                    if (rulesResponse != null) {
                        rulesResponse.setOrderType(responseTask.response.getOrderType());
                    }
                    OrderPresets currentPresets =
                            rulesResponse != null ? rulesResponse.getPresets() : null;
                    OrderPresets.mergeFrom(currentPresets, responseTask.response.getPresets());
                    onRulesApplied(responseTask.response);
                } else if (OrderRulesType.priceCapChange(responseTask.requestCallback.type)) {
                    OrderPresets currentPresets =
                            rulesResponse != null ? rulesResponse.getPresets() : null;
                    OrderPresets.mergeFrom(currentPresets, responseTask.response.getPresets());
                } else {
                    Double dbl = controller.getLimitPrice();
                    // For INITIAL_LIMIT with a usable limit price (not null, zero or the max
                    // value), the reply's presets are set to that limit before the reply is
                    // stored.
                    if (OrderRulesType.INITIAL_LIMIT.equals(responseTask.requestCallback.type)
                            && !LogUtils.isNullOrZeroOrMax(dbl)) {
                        OrderPresets.toDefaultLimit(responseTask.response.getPresets(), dbl,
                                responseTask.response);
                    }
                    rulesResponse = responseTask.response;
                    onRulesApplied(responseTask.response);
                }
                // Runs after any accepted reply: clears the matching progress state, tells the
                // subclass, and on a complete initial reply starts the algo fetch for the
                // requesting record.
                refreshActions(responseTask.requestCallback.type);
                onRulesUpdated(rulesResponse, defaultChar);
                if (isInitialRulesNeeded(rulesResponse, responseTask.requestCallback.type)) {
                    BaseOrderSubscriptionLogic.this.applyRecord(responseTask.requestCallback.record);
                }
            }
        }
    }

    /**
     * Holds the request's type, contract, side char and record so the reply can be checked and
     * applied against what was asked for.
     */
    private class RulesRequestCallback implements OrderRulesCallback2 {
        private final char defaultChar;
        protected final String conidEx;
        private final OrderRulesType type;
        private final Record record;

        public RulesRequestCallback(
                OrderRulesType type,
                String conidEx,
                char defaultChar,
                Record record) {
            this.type = type;
            this.conidEx = conidEx;
            this.defaultChar = defaultChar;
            this.record = record;
        }

        /**
         * Clears the request id and calls the failure hook. Secondary requests and existing orders
         * report the reason as a message state; a new order's initial request shows it as a text
         * message.
         */
        @Override
        public void onError(String reason) {
            rulesRequestId = null;
            LogUtils.logWarning(
                    "RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + reason);
                BaseOrderSubscriptionLogic.this.onRulesFailed();
                if ((OrderRulesType.secondary(type) || orderId != null)) {
                host.setMessageState(reason);
            } else {
                host.showTextMessage(reason);
            }
        }

        @Override
        public void onResponse(OrderRulesResponse response) {
            AppHost.getInstance().runOnUi(new RulesResponseTask(this, response));
        }
    }

    /**
     * saveCallback is created by onResult when it starts the HTTP call, or by onMessage when a
     * message arrives first; in that case onResult does not start the call.
     */
    protected static class CostReportCallback implements ICostReportCallback {

        public final ResultCallback userCallback;

        public CostSaveCallback saveCallback;

        public CostReportCallback(ResultCallback userCallback2) {
            userCallback = userCallback2;
        }

        /**
         * Used for both timeouts and service errors. Creating a save callback here, with an empty
         * body, makes a later onResult return without starting the HTTP call.
         */
        @Override
        public void onMessage(String data) {
            if (saveCallback == null) {
                saveCallback = new CostSaveCallback(new JSONObject(), userCallback);
            }
            saveCallback.onError(data);
            LogUtils.logWarning("BaseOrderSubscriptionLogic cost_report_save failed:" + data);
        }

        /**
         * Builds a GET to the base URL with the authorization token URL-encoded as the "q"
         * parameter. The request arguments are kept in the save callback only for its error log.
         */
        @Override
        public void onResult(JSONObject requestArguments, String authorizationToken, String baseUrl) {
            if (saveCallback != null) {
                return;
            }
            HttpClient httpClient = HttpClient.getInstance();
            Map httpRequestProperties = new HashMap();
            httpRequestProperties.put("Accept", "application/json");
            httpRequestProperties.put("Content-Type", "application/json");
            httpRequestProperties.put("User-Agent", "Mozilla/5.0");
            StringBuilder buffer = new StringBuilder(baseUrl);
            try {
                AppUtils.appendParam(buffer, "q",
                        URLEncoder.encode(authorizationToken, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                LogUtils.logException(e);
            }
            LogUtils.logInfo("BaseOrderSubscriptionLogic->EuCostSaveOrderHttpTask->" + baseUrl);
            saveCallback = new CostSaveCallback(requestArguments, userCallback);
            httpClient.execute(new CostSaveHttpTask(httpClient, buffer.toString(), httpRequestProperties),
                    saveCallback);
        }
    }

    /**
     * Wraps the user's callback so that exactly one outcome reaches it, and logs how long the save
     * took.
     */
    private static class CostSaveCallback implements ResultCallback {

        // makes sure only the first outcome is reported
        private final AtomicBoolean completed = new AtomicBoolean(false);
        private final ResultCallback callback;
        private final JSONObject requestBody;
        private final long startTime = System.currentTimeMillis();

        CostSaveCallback(JSONObject body, ResultCallback userCallback) {
            requestBody = body;
            callback = userCallback;
        }

        /**
         * Logs the time spent and the error with the request body on every call, even when a
         * result was already reported.
         */
        @Override
        public void onError(String data) {
            logElapsed();
            if (!completed.getAndSet(true)) {
                callback.onError(data);
            } else {
                LogUtils.logWarning(
                        "BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored fail since already processed");
            }
            LogUtils.logError(
                    String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback failed:'%s',\n %s",
                    data, OrderUtils.obfuscateJsonForLog(requestBody.toString())));
        }

        @Override
        public void onSuccess(Object data) {
            onBytesReceived((byte[]) data);
        }

        /**
         * Decodes the bytes with the platform default charset and reports success on the UI
         * thread; the completed flag is checked only there, so a timeout that came first wins.
         */
        public void onBytesReceived(byte[] responseBytes) {
            logElapsed();
            String response = new String(responseBytes, Charset.defaultCharset());
            BaseUIUtil.runOnUiThread(() -> notifyCostSaved(response));
        }

        private void logElapsed() {
            LogUtils.logWithFlag(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback spent %s ms", new Object[]{Long.valueOf(System.currentTimeMillis() - startTime)}), true);
        }

        private void notifyCostSaved(String response) {
            notifySuccess(response);
            LogUtils.logWithFlag("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback succeeded:" + OrderUtils.obfuscateJsonForLog(response), true);
        }

        private void notifySuccess(String response) {
            if (!completed.getAndSet(true)) {
                callback.onSuccess(response);
            } else {
                LogUtils.logWarning(
                        "BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored succeeded response since already processed");
            }
        }
    }

    /**
     * GET task carrying the given headers; its name appears in the HTTP client's handling of this
     * task.
     */
    public static class CostSaveHttpTask extends HttpTask {
        public CostSaveHttpTask(HttpClient httpClient, String serverUrl, Map requestProperties) {
            super(httpClient, serverUrl, null, "GET", requestProperties, null);
        }

        @Override
        public String getTaskName() {
            return "CostSaveOrderHttpTask";
        }
    }
}
