/*
 * Base for order screens that sends order previews and order replies through Control and turns
 * their outcomes into screen states. The states are an hourglass, a preview hourglass, plain and
 * CQE text messages, a server question dialog and a warning queue; updateState and clearState move
 * between them. An order result goes to onOrderPlaced and is then queued as warnings, which are
 * shown one at a time before onOrderConfirmed or clearFailedOrderState ends the flow. CQE
 * explanation text is requested from CqeServiceManager and pushed into whichever dialog is open,
 * on the UI thread. Subclasses supply the account, record, order request and refresh logic.
 */
package cylerel.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;


import control.AllowedFeatures;
import control.Control;
import control.LogoutReason;
import control.Record;

import cqe.CqeMessageCallback;

import cqeservice.CqeMessage;
import cqeservice.CqeServiceManager;

import dialogs.CqeMessageDialog;
import dialogs.QuestionDialog;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.LogoutHelper;
import cylerel.shared.app.UiExecutor;
import cylerel.shared.util.BaseUIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cylerel.app.R;

import messages.InvalidDataException;

import orders.OrderQuestion;
import cylerel.shared.activity.orders.OrderRequest;
import orders.OrderRulesType;
import orders.OrderStatuses;
import orders.OrderSubmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

import pb.OrderPreviewCallback;
import pb.OrderPreviewMessages;
import preview.OrderPreviewListener;
import util.ErrorInfo;

import res.Drawables;
import strings.ResourceStrings;

import utils.LogUtils;
import utils.OptionList;
import cylerel.activity.selectcontract.ResultCallback;
import util.StringUtils;

public abstract class OrderBaseActivity extends LifecycleDelegatingActivity {
    /**
     * Report from the last preview reply, or the sample report while simulation is on; set to null
     * at the start of each reply, so a failed parse or a missing report leaves it null.
     */
    public JSONObject costReportJson;
    public boolean previewPending;
    public final WarningDialogState warningDialogState = new WarningDialogState();
    public final StatefulSubscriptionActivity.TextDialogState messageState = new StatefulSubscriptionActivity.TextDialogState();
    public final CqeDialogState cqeDialogState = new CqeDialogState();
    public final MessageDialogState messageDialogState = new MessageDialogState();
    public final StatefulSubscriptionActivity.ProgressState hourglassState = new StatefulSubscriptionActivity.ProgressState(false);
    public final OrderMessageHandler orderMessageHandler = new OrderMessageHandler(this);
    /**
     * Its runnable finishes the preview hourglass and updates state; once it is no longer the
     * current state, the preview callbacks drop any late reply.
     */
    public final StatefulSubscriptionActivity.ProgressState previewHourglass = new StatefulSubscriptionActivity.ProgressState(true, new Runnable() {
        @Override
        public void run() {
            OrderBaseActivity.this.previewHourglass.finish();
            OrderBaseActivity.this.updateState();
        }
    });

    public OrderBaseActivity(BaseSubscription.SubscriptionConfig config) {
        super(config);
    }

    public OrderBaseActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public OrderMessageHandler getOrderMessageHandler() {
        return orderMessageHandler;
    }

    /**
     * Returns null here, so canRequestCqe fails and showMessageWithCqe falls back to a plain
     * message unless a subclass overrides this.
     */
    public Account getAccount() {
        return null;
    }

    public void refreshStateIfIdle() {
        // Posted to the UI executor, so the check and the refresh run there; the refresh is
        // skipped while the order hourglass is the current state.
        UiExecutor.instance().post(new Runnable() {
            @Override
            public void run() {
                if (OrderBaseActivity.this.getCurrentState() != OrderBaseActivity.this.hourglassState) {
                    OrderBaseActivity.this.refreshState();
                }
            }
        });
    }

    public void clearHourglassAndRefresh() {
        // Clears the hourglass before refreshing so that the refresh and the next state shown
        // start from a state without it.
        clearState(hourglassState);
        refreshState();
    }

    public boolean canRequestCqe(Account account, Record record, ErrorInfo cqeInfo) {
        // True only when info, account and record are all present, the service id is non-empty and
        // that service is currently available.
        return cqeInfo != null && account != null && record != null && StringUtils.isNotEmpty(cqeInfo.serviceId()) && CqeServiceManager.instance().isServiceAvailable(cqeInfo.serviceId());
    }

    /**
     * Record must not be null. Optional keys are left out rather than sent empty: with orderId
     * null, secType "STK" and exchange "", the map holds account_id, sec_type and conid only.
     */
    public final Map buildCqeParams(String orderId, String accountId, Record record) {
        Map map = new HashMap<>();
        map.put("account_id", accountId);
        if (orderId != null) {
            map.put("order_id", orderId);
        }
        String secType = record.secType();
        if (StringUtils.isNotEmpty(secType)) {
            map.put("sec_type", secType);
        }
        String exchange = record.exchange();
        if (StringUtils.isNotEmpty(exchange)) {
            map.put("exchange", exchange);
        }
        // The conid is always sent, as a decimal string.
        map.put("conid", String.valueOf(record.conidEx().conid()));
        return map;
    }

    public orders.OrderDetails createOrderRequest() throws InvalidDataException {
        return null;
    }

    /**
     * Called when a submitted order did not fail, before its warnings are shown; hasWarnings is
     * passed as true.
     */
    public abstract void onOrderPlaced(Long orderId, Long secondId, boolean hasWarnings);

    public boolean isCostReportSupported() {
        return true;
    }

    public JSONObject getCostReportJson() {
        return costReportJson;
    }

    public Record getRecord() {
        return null;
    }

    /**
     * Expects an account and record that passed canRequestCqe, since account.accountId() and
     * buildCqeParams read them without a null check.
     */
    public void requestCqeMessage(ErrorInfo cqeInfo, Account account, Record record, ResultCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            logger().err(".requestCqeMessage request failed due activity is null");
            return;
        }
        String serviceId = cqeInfo.serviceId();
        if (StringUtils.isEmpty(serviceId)) {
            logger().err(".requestCqeMessage request failed due serviceId is null");
            return;
        }
        // Only the order id from cqeInfo goes into the params; the CQE token is passed separately,
        // and the callback receives the message or the failure.
        CqeServiceManager.instance().requestMessage(activity, serviceId, buildCqeParams(cqeInfo.orderId(), account.accountId(), record), null, cqeInfo.cqeToken(), callback);
    }

    public void requestOrderPreviewWithEuCostReport(orders.OrderView order) {
        Object status;
        if (order != null && order.getOrdStatus() != null) {
            status = order.getOrdStatus();
        } else {
            status = null;
        }
        // Skips a given order with no order id whose status is null or inactive; a null order is
        // not skipped, and neither is an order that already has an id.
        if (order != null && order.orderId() == null && (status == null || OrderStatuses.isInactive(status.toString()))) {
            LogUtils.log(String.format("OrderSubscriptionLogic ignored to request Cost Report Order preview since order status is '%s'",
                    status), true);
        } else {
            orders.OrderDetails orderRequest;
            // Subclasses build the request; a null result or invalid data ends the call before the
            // hourglass starts, so no state is left pending.
            try {
                orderRequest = createOrderRequest();
            } catch (InvalidDataException e) {
                LogUtils.err(String.format("requestOrderPreviewWithAcmeEuCostReport: OrderPreview request failed due '%s'",
                        e.getMessage()), e);
                return;
            }
            if (orderRequest == null) {
                LogUtils.err("requestOrderPreviewWithAcmeEuCostReport: Could not create order request.");
                return;
            }
            // Starts the preview hourglass before sending; every reply path below checks that it
            // is still current.
            previewHourglass.start();
            OrderPreviewMessages previewRequest = new OrderPreviewMessages();
            orderRequest.writeTo(previewRequest);
            // The preview reply carries the EU cost report (OrderPreviewData.getJsonData), which this handler reads.
            Control.instance().sendMessage(previewRequest, new OrderPreviewListener(new OrderPreviewCallback() {
                @Override
                public void onError(String reason, ErrorInfo cqeInfo) {
                    LogUtils.err(String.format("ACME Cost Report OrderPreview request failed due '%s'", reason));
                    // A reply that arrives after the hourglass was left is ignored; otherwise the
                    // hourglass is cleared and the reason is shown with any CQE the error names.
                    if (OrderBaseActivity.this.getCurrentState() != OrderBaseActivity.this.previewHourglass) {
                        return;
                    }
                    OrderBaseActivity.this.clearState(OrderBaseActivity.this.previewHourglass);
                    OrderBaseActivity.this.requestCqe(reason, cqeInfo);
                }

                @Override
                public void onFailure(String reason) {
                    // A timeout or failed send also logs as a failure. Both paths stop previewHourglass through onError.
                    onError(reason, null);
                    // Logged after onError has already run with no CQE info, so the hourglass is
                    // cleared when it is current and the plain reason is shown.
                    LogUtils.err(String.format("ACME Cost Report OrderPreview request timed out. '%s'", reason));
                }

                @Override
                public void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData data) {
                    if (OrderBaseActivity.this.getCurrentState() != OrderBaseActivity.this.previewHourglass) {
                        LogUtils.err("requestOrderPreviewWithAcmeEuCostReport: hourglass canceled, skip order preview response");
                        return;
                    }
                    if (Control.isDebugMode()) {
                        LogUtils.log("requestOrderPreviewWithAcmeEuCostReport OrderPreview data:" + data, true);
                    }
                    // Reset first so that a report from an earlier preview can never be sent with
                    // this one.
                    OrderBaseActivity.this.costReportJson = null;
                    if (data.hasEuCostReport() || AllowedFeatures.s_euCostReportSimulation.isEnabled()) {
                        // While simulation is on, the sample below is used even when the reply has
                        // no report.
                        if (AllowedFeatures.s_euCostReportSimulation.isEnabled()) {
                            // Sample report used while the simulation feature is enabled
                            try {
                                OrderBaseActivity.this.costReportJson =
                                        new JSONObject("{\"lang\":\"en\",\"template\":\"EU_COST_OPENING\",\"xmlData\":\"<EUCostReport>\\n  <clientName>ABC Enterprices</clientName>\\n  <accountNumber>U987655</accountNumber>\\n  <accountCurrency>EUR</accountCurrency>\\n  <contractIsin>JE00B1VS3333</contractIsin>\\n  <contractName>PHAG</contractName>\\n  <tradingCurrency>EUR</tradingCurrency>\\n  <direction>LONG</direction>\\n  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n  <holdingPeriod>5</holdingPeriod>\\n  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  <ccInvestmentServices>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  </ccInvestmentServices>\\n  <ccCommissions>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  </ccCommissions>\\n  <ccExchangeFees>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccExchangeFees>\\n  <ccStampTaxes>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccStampTaxes>\\n  <ccFinancingCosts>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  </ccFinancingCosts>\\n  <ccBorrowFees>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccBorrowFees>\\n  <ccInvstSrvcOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInvstSrvcOther>\\n  <ccFinInstrumentCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccFinInstrumentCost>\\n  <ccSpreadCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccSpreadCost>\\n  <ccMgmtFees>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccMgmtFees>\\n  <ccFinInstrOther>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccFinInstrOther>\\n  <ccAncillaryServices>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncillaryServices>\\n  <ccAncServOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncServOther>\\n  <ccTpartyPayements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccTpartyPayements>\\n  <ccInducements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInducements>\\n  <ccGrandTotal>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  </ccGrandTotal>\\n  </EUCostReport>\"}");
                            } catch (JSONException e) {
                                LogUtils.err("AllowedFeatures.s_acmeUuCostReportSimulation simulation fail");
                            }
                        } else {
                            OrderBaseActivity.this.costReportJson = data.getJsonData();
                        }
                    }
                    // With no report, the hourglass is cleared and a not-available message
                    // replaces it.
                    if (OrderBaseActivity.this.costReportJson == null) {
                        LogUtils.err("requestOrderPreviewWithAcmeEuCostReport: cannot request pdf because message.euCostReport() is missing");
                        OrderBaseActivity.this.clearState(OrderBaseActivity.this.previewHourglass);
                        OrderBaseActivity.this.setMessageState(ResourceStrings.getString(R.string.COST_REPORT_NOT_AVAILABLE));
                    } else {
                        Record costRecord = OrderBaseActivity.this.getRecord();
                        // The record is read once, so the sec type and the PDF file name come from
                        // the same record; the preview hourglass is handed to the PDF handler.
                        OrderUtils.requestCostReport(costRecord != null ? costRecord.secType() : null, OrderBaseActivity.this.costReportJson, ICostReportCallback.CostReportType.GET, new CostReportPdfHandler(OrderBaseActivity.this, OrderBaseActivity.this.previewHourglass) {
                            @Override
                            public File createPdfFile() {
                                Record record = costRecord;
                                // Names the file symbol_cost_impact_seconds.pdf in the public
                                // Downloads folder; symbol ABC at 1234567 ms gives
                                // ABC_cost_impact_1234.pdf, and with no symbol the prefix is
                                // dropped.
                                String prefix = record != null && StringUtils.isNotEmpty(record.symbol()) ? record.symbol() + "_" : "";
                                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                        prefix + "cost_impact_" + System.currentTimeMillis() / 1000L + ".pdf");
                            }
                        });
                    }
                }
            }));
        }
    }

    public boolean isPreviewMode() {
        return false;
    }

    public void showMessageWithCqe(String message, ErrorInfo cqeInfo) {
        Account account = getAccount();
        Record record = getRecord();
        // With CQE available, the dialog opens at once with the text and the explanation fills in
        // later; otherwise only the text is shown.
        if (canRequestCqe(account, record, cqeInfo)) {
            cqeDialogState.showWithCqe(message, cqeInfo);
            requestCqeMessage(cqeInfo, account, record, new ResultCallback() {
                @Override
                public void onFail(String reason) {
                    // Both CQE outcomes hop to the UI thread before touching the dialog state.
                    BaseTwsPlatform.runOnUiThread(() -> handleFailure(reason));
                }

                @Override
                public void onResult(Object result) {
                    handleMessage((CqeMessage) result);
                }

                public void handleMessage(CqeMessage cqeMessage) {
                    BaseTwsPlatform.runOnUiThread(() -> applyMessage(cqeMessage));
                }

                public final void applyMessage(CqeMessage cqeMessage) {
                    // If the dialog is open it updates in place; if not, the stored message is
                    // used when the dialog is created.
                    OrderBaseActivity.this.cqeDialogState.setCqeMessage(cqeMessage);
                }

                public final void handleFailure(String reason) {
                    LogUtils.err("CQE request fail: " + reason);
                    OrderBaseActivity.this.cqeDialogState.onCqeFailed();
                }
            });
        } else {
            setMessageState(message);
        }
    }

    /**
     * A failed request explained by the server: its error text (else the text given, e.g. the
     * failure reason) is shown with the CQE explanation the error names.
     */
    public void requestCqe(String text, ErrorInfo errorInfo) {
        // A showable server error replaces the given text: a failure reason X with a showable
        // error message Y shows Y, and with no error info it shows X.
        showMessageWithCqe(errorInfo != null && errorInfo.isShowable() ? errorInfo.message() : text, errorInfo);
    }

    public void showMessagesWithCqe(List messages, ErrorInfo cqeInfo) {
        // Joins messages with newlines, so ["A","B"] becomes "A\nB" and an empty list gives an
        // empty text; each element is cast to String.
        StringBuilder builder = new StringBuilder();
        for (String message : (List<String>) messages) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(message);
        }
        showMessageWithCqe(builder.toString(), cqeInfo);
    }

    public void showTextMessage(String message) {
        messageState.showText(message, messageState.defaultAction);
    }

    public void showMessageAndLogout(String message) {
        // The OK action clears the message state before logging out with the order-message reason.
        messageState.showText(message, new Runnable() {
            @Override
            public void run() {
                OrderBaseActivity.this.clearState(OrderBaseActivity.this.messageState);
                LogoutHelper.logout(LogoutReason.ORDER_MESSAGE);
            }
        });
    }

    /**
     * Called once all warnings of a non-failed order have been answered, or straight away when
     * there were none.
     */
    public abstract void onOrderConfirmed(Long orderId, Long secondId);

    public void showOrderQuestion(OrderQuestion question) {
        messageDialogState.showQuestion(question);
    }

    public void setPreviewPending(boolean pending) {
        previewPending = pending;
    }

    public boolean isPreviewPending() {
        return previewPending;
    }

    public abstract void refreshState();

    public void onOrderRules(OrderRulesType type, JSONObject rules) {}

    public Dialog warningDialog() {
        return warningDialogState.dialog();
    }

    public abstract void clearFailedOrderState();

    public boolean isOrderDialogActive() {
        // True when the order hourglass, the question dialog or the warning dialog is the current
        // state.
        StatefulSubscriptionActivity.State state = currentState();
        return state == hourglassState || state == messageDialogState || state == warningDialogState;
    }

    public void onOrderResult(Map warnings, Long orderId, Long secondId, String status) {
        // Placement is reported before the warnings are shown, so a subclass reacts to a placed
        // order while its warnings are still pending; a failed status skips this.
        if (!OrderStatuses.isFailed(status)) {
            onOrderPlaced(orderId, secondId, true);
        }
        // The warnings are posted to the UI thread even when there are none, so confirmation or
        // failure cleanup always comes from processNextWarning.
        warningDialogState.postWarnings(warnings, orderId, secondId, status);
    }

    /**
     * The reply of an order this screen sent (OrderSubmitCallback): its warnings, ids and status go
     * to onOrderResult, a failure to the message state, a question the server asks to the question
     * dialog (showOrderQuestion); either way the hourglass is cleared first.
     */
    public orders.OrderSubmitCallback getOrderContext() {
        // Each path clears the hourglass and refreshes before showing its own result, so the
        // result dialog is not hidden behind the hourglass.
        return new orders.OrderSubmitCallback() {
            @Override
            public void onOrderResult(Map warnings, Long orderId, Long parentOrderId, String status) {
                clearHourglassAndRefresh();
                // A null warnings map is replaced by an empty one, which leads straight to
                // confirmation or failure cleanup.
                OrderBaseActivity.this.onOrderResult(warnings != null ? warnings : new HashMap(), orderId, parentOrderId, status);
            }

            @Override
            public void onFail(String reason) {
                clearHourglassAndRefresh();
                setMessageState(reason);
            }

            @Override
            public boolean onQuestion(orders.OrderQuestion question) {
                clearHourglassAndRefresh();
                showOrderQuestion(question);
                // Returning true reports that the question was taken up by the question dialog.
                return true;
            }
        };
    }

    public void setMessageState(String message) {
        messageState.showText(message);
    }

    public Dialog messageDialog() {
        return messageDialogState.dialog();
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return null;
    }

    public void showHourglass() {
        hourglassState.start();
    }

    // Shows the order warnings one at a time, loading CQE text where a warning has one
    public class WarningDialogState extends StatefulSubscriptionActivity.DialogState {
        public boolean pending;
        public Long orderId;
        public Long secondId;
        public String status;
        public final Map warnings = new HashMap<>();
        /**
         * CQE callbacks are kept per warning key, so a dialog rebuilt for the same warning reuses
         * the callback instead of requesting the text again.
         */
        public final Map cqeCallbacks = new HashMap<>();

        public WarningDialogState() {
            super();
        }

        @Override
        public boolean shouldShow() {
            // Shown only while pending is set, which processNextWarning does when warnings remain;
            // reset clears it.
            return pending;
        }

        @Override
        public void reset() {
            pending = false;
            super.reset();
        }

        @Override
        public Dialog createDialog() {
            boolean empty = warnings.isEmpty();
            QuestionDialog dialog = null;
            if (!empty) {
                // Takes the first key in HashMap iteration order, so warnings do not appear in the
                // order the server sent them.
                String key = (String) warnings.keySet().iterator().next();
                OrderSubmitMessage.OrderWarning warning = (OrderSubmitMessage.OrderWarning) warnings.get(key);
                String text = warning.text();
                if (LogUtils.isDebugEnabled()) {
                    LogUtils.debug(StringUtils.concat("  Warning[", key, "]: ", text));
                }
                Activity activity = OrderBaseActivity.this.activity();
                // With no activity, no dialog is built and null is returned.
                if (activity != null) {
                    CqeMessageCallback callback;
                    if (warning.hasCqe()) {
                        callback = (CqeMessageCallback) cqeCallbacks.get(key);
                        // The first dialog for a warning with CQE starts the request; onCqeUpdated
                        // later refreshes the open dialog.
                        if (callback == null) {
                            callback = new CqeMessageCallback(this::onCqeUpdated);
                            cqeCallbacks.put(key, callback);
                            CqeServiceManager.instance().requestMessage(activity, warning.serviceId(), null, null, warning.cqeToken(), callback);
                        }
                    } else {
                        callback = null;
                    }
                    // The warning key is stored in the dialog so onCqeUpdated and the answer can
                    // find their entry; the type 16 matches dialogType.
                    dialog = new QuestionDialog(activity, 16, key, true, isReattached(), Drawables.WARNING_ICON, null, warning.hasCqe());
                    dialog.setMessage(BaseUIUtil.formatMessage(text));
                    dialog.setTitle(ResourceStrings.getString(R.string.WARNING));
                    dialog.setButtons(QuestionDialog.OK_BUTTON, null, null, answer -> onWarningAnswered(key, answer));
                    if (warning.hasCqe()) {
                        // A callback that already finished shows its text or error at once; one
                        // still in flight leaves the dialog to onCqeUpdated.
                        if (callback.isFailed()) {
                            dialog.showCqeError();
                        } else {
                            dialog.showCqeText(callback.getCqeMessage());
                        }
                    }
                }
            }
            return dialog;
        }

        public int dialogType() {
            return 16;
        }

        /**
         * Looks up the callback of the warning currently shown, so any callback firing refreshes
         * the visible dialog from its own entry.
         */
        public void onCqeUpdated() {
            Dialog dialog = dialog();
            if (dialog != null) {
                QuestionDialog questionDialog = (QuestionDialog) dialog;
                CqeMessageCallback callback = (CqeMessageCallback) cqeCallbacks.get(questionDialog.getKey());
                if (callback != null) {
                    if (callback.isFailed()) {
                        questionDialog.showCqeError();
                    } else {
                        questionDialog.showCqeText(callback.getCqeMessage());
                    }
                }
            }
        }

        /**
         * Drops the answered warning and its callback, hides the dialog and moves on; with two
         * warnings, the first answer shows the second and the second answer ends the flow.
         */
        public final void onWarningAnswered(String key, String answer) {
            warnings.remove(key);
            cqeCallbacks.remove(key);
            setVisible(false);
            processNextWarning();
        }

        /**
         * Replaces all queue state with the new result, copying the map passed in, and drops
         * callbacks from an earlier result before activating.
         */
        public final void applyWarnings(String status, Long orderId, Long secondId, Map warnings) {
            this.status = status;
            this.orderId = orderId;
            this.secondId = secondId;
            this.warnings.clear();
            this.warnings.putAll(warnings);
            cqeCallbacks.clear();
            setVisible(false);
            activate();
            processNextWarning();
        }

        public final void processNextWarning() {
            // An empty queue ends the flow: a non-failed status confirms the order, a failed one
            // calls clearFailedOrderState.
            if (warnings.isEmpty()) {
                if (!OrderStatuses.isFailed(status)) {
                    OrderBaseActivity.this.onOrderConfirmed(orderId, secondId);
                } else {
                    OrderBaseActivity.this.clearFailedOrderState();
                }
            } else {
                // Setting pending and updating state makes createDialog show the next warning.
                pending = true;
                OrderBaseActivity.this.updateState();
            }
        }

        public final void postWarnings(Map warnings, Long orderId, Long secondId, String status) {
            // Posted to the UI executor, so the queue state is only changed on that thread.
            Runnable runnable = () -> applyWarnings(status, orderId, secondId, warnings);
            UiExecutor.instance().post(runnable);
        }
    }

    public class MessageDialogState extends StatefulSubscriptionActivity.DialogState {
        /**
         * Set by showQuestion before pending turns true, so a dialog built while pending has a
         * factory.
         */
        public MessageDialogFactory dialogFactory;
        public boolean pending;

        public MessageDialogState() {
            super();
        }

        @Override
        public boolean shouldShow() {
            return pending;
        }

        @Override
        public void reset() {
            pending = false;
            super.reset();
        }

        @Override
        public Dialog createDialog() {
            Dialog dialog;
            if (OrderBaseActivity.this.activity() == null) {
                dialog = null;
            } else {
                MessageDialogFactory factory = dialogFactory;
                OrderBaseActivity owner = OrderBaseActivity.this;
                // Passes owner and handler to the factory so its answer listener can show the
                // hourglass and send the reply.
                dialog = factory.createDialog(owner, owner.activity(), OrderBaseActivity.this.orderMessageHandler, isReattached());
            }
            return dialog;
        }

        public int dialogType() {
            // Matches the type 13 that MessageDialogFactory passes when it creates the dialog.
            return 13;
        }

        public final void showQuestion(OrderQuestion question) {
            // Runs on the UI executor: hides any open question, builds a factory for the new
            // question, then activates and shows it.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (LogUtils.isDebugEnabled()) {
                        LogUtils.debug(StringUtils.concat("  msgId=", question.messageIds(), ", text: ", question.messageTexts()));
                    }
                    boolean error = question.isError();
                    OptionList options = question.options();
                    if (LogUtils.isDebugEnabled()) {
                        LogUtils.debug(StringUtils.concat("   options: ", options));
                    }
                    MessageDialogState.this.setVisible(false);
                    MessageDialogState.this.dialogFactory = new MessageDialogFactory(options.labels(), question.messageIds(), question.messageTexts(), question.warningCodes(), question.title(), error, question.replyId(), question.allowsHtml(), question.links());
                    MessageDialogState.this.activate();
                    MessageDialogState.this.pending = true;
                    OrderBaseActivity.this.updateState();
                }
            };
            UiExecutor.instance().post(task);
        }
    }

    /**
     * Message dialog that also shows a CQE explanation, or an error when loading it failed.
     */
    public class CqeDialogState extends StatefulSubscriptionActivity.TextDialogState {
        public CqeMessage cqeMessage;
        /**
         * Set by onCqeFailed, so a dialog created later still shows the error.
         */
        public boolean failed;
        public ErrorInfo cqeInfo;

        public CqeDialogState() {
            super();
        }

        @Override
        public Dialog createDialog(Activity activity, String text, Runnable runnable) {
            CqeMessageDialog dialog = CqeMessageDialog.create(activity, text, cqeMessage, runnable, cqeInfo);
            if (failed) {
                dialog.showError();
            }
            return dialog;
        }

        @Override
        public void showText(String text, Runnable runnable) {
            // Each new text starts without an explanation or error from an earlier message;
            // cqeInfo is kept.
            cqeMessage = null;
            failed = false;
            super.showText(text, runnable);
        }

        public void onCqeFailed() {
            failed = true;
            Dialog dialog = dialog();
            if (dialog != null) {
                ((CqeMessageDialog) dialog).showError();
            }
        }

        public void showWithCqe(String text, ErrorInfo cqeInfo) {
            // Info is stored before showText, so the dialog created for this text sees it.
            this.cqeInfo = cqeInfo;
            showText(text);
        }

        public void setCqeMessage(CqeMessage cqeMessage) {
            this.cqeMessage = cqeMessage;
            Dialog dialog = dialog();
            if (dialog != null) {
                ((CqeMessageDialog) dialog).setCqeMessage(cqeMessage);
            }
        }
    }

    /**
     * Builds the server question dialog and turns the user's answer into an order reply.
     */
    public static class MessageDialogFactory extends OrderQuestionDialogFactory {
        public OrderMessageHandler handler;
        public OrderBaseActivity owner;
        /**
         * Passed back in the reply so the answer is matched to the question that asked it.
         */
        public final Long replyId;

        public MessageDialogFactory(String[] labels, List messageIds, List messageTexts, List warningCodes, String title, boolean error, Long replyId, boolean allowsHtml, List links) {
            super(labels, null, messageIds, messageTexts, warningCodes, title, error, allowsHtml, links, true);
            this.replyId = replyId;
        }

        @Override
        public QuestionDialog.AnswerListener createAnswerListener(QuestionDialog dialog) {
            return new QuestionDialog.AnswerListener() {
                @Override
                public void onAnswer(String answer) {
                    // Shows the hourglass before sending, so a later order result or failure
                    // clears it through the order callback.
                    MessageDialogFactory.this.owner.showHourglass();
                    OrderQuestion reply = new OrderQuestion(MessageDialogFactory.this.messageIds(), MessageDialogFactory.this.replyId, answer, MessageDialogFactory.this.selectedOption(dialog));
                    // Uses the owner and handler set in createDialog, which must run before any
                    // answer.
                    Control.instance().sendOrderReply(reply, MessageDialogFactory.this.handler);
                }
            };
        }

        public Dialog createDialog(OrderBaseActivity owner, Activity activity, OrderMessageHandler handler, boolean reattached) {
            // Stores owner and handler before building the dialog, because the answer listener
            // reads them when the user answers.
            this.owner = owner;
            this.handler = handler;
            return super.createDialog(activity, 13, reattached);
        }
    }
}
