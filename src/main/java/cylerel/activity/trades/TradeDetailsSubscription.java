/*
 * Holds the state of one trade-details screen so it outlives the activity that shows it: the trade
 * details, the linked order subscription, an optional contract Record and the result of a
 * liquidation explanation request. onSubscribe starts the trade-details request with a
 * TradeDetailsCallback, which feeds updateTradeDetails. The first details that carry an order id
 * start an order subscription, whose listener marks status changes and pushes the order to the
 * screen again. Each push to the bound BaseTradeDetailsActivity goes through runOnUiThread, except
 * record updates, and is skipped when no activity is bound. onActivityBound replays the stored
 * state through syncActivity.
 */
package cylerel.activity.trades;

import fields.FieldSet;

import account.Account;

import android.app.Activity;
import android.widget.Toast;

import app.contract.ConidExchange;
import app.contract.ContractDetailsNavigator;
import app.login.AccountSubscriptionKeys;

import control.Control;
import control.Record;
import control.RecordListener;

import w1.CqeResult;
import features.FeatureFlags;

import dc.TradeDetails;
import tradedetails.TradeDetailsListener;

import cylerel.activity.base.BaseActivity;
import contractdetails.ContractDetailsData;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;

import java.util.HashMap;
import java.util.Map;

import orders.OrderDataListener;
import orders.OrderSubscription;

import util.StringUtils;

import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

public class TradeDetailsSubscription extends StatefulSubscriptionActivity implements RecordListener {
    /**
     * Set by an order error or completion and never reset in this class; it is passed with each
     * order-status update to the screen.
     */
    public boolean statusChanged;
    /**
     * Sent with tradeKey in the trade-details request and put into the liquidation explanation
     * parameters.
     */
    public final String execId;
    public final String tradeKey;
    /**
     * Latest details from the callback, null until the first arrive; they are kept across rebinds
     * so syncActivity can replay them.
     */
    public TradeDetails tradeDetails;
    /**
     * Stored by the liquidation explanation callback before the screen is told about it.
     */
    public CqeResult cqeResult;
    /**
     * Change this only through setRecord, so that this listener moves from the old record to the
     * new one.
     */
    public Record record;
    /**
     * Created at most once, by updateTradeDetails, and never cleared here.
     */
    public OrderSubscription order;

    /**
     * onFinish only pushes the current order again, while onError and onComplete first set
     * statusChanged; onResult does nothing.
     */
    public final OrderDataListener orderListener = new OrderDataListener() {
        @Override
        public void onFinish() {
            requestUiRefresh(TradeDetailsSubscription.this);
        }

        @Override
        public void onError(String errorMessage) { markStatusAndRefresh(TradeDetailsSubscription.this); }

        @Override
        public void onComplete() {
            markStatusAndRefresh(TradeDetailsSubscription.this);
        }

        @Override
        public void onResult(Map orderInfo, Long portfOrderId, Long internalId, String errorMessage) {

        }
    };

    public TradeDetailsSubscription(String execId, String tradeKey, BaseSubscription.SubscriptionKey key) {
        super(key);
        this.execId = execId;
        this.tradeKey = tradeKey;
        // Registers with AccountSubscriptionKeys here, and onSubscribe registers again.
        AccountSubscriptionKeys.add(this);
    }
    /**
     * These static helpers are what the lambdas and anonymous callbacks below use to reach this
     * instance and its screen.
     */
    public static void notifyTradeDetails(BaseTradeDetailsActivity activity, TradeDetails tradeDetails) { activity.onTradeDetails(tradeDetails); }
    public static CqeResult cqeResultOf(TradeDetailsSubscription tradeDetailsSubscription) { return tradeDetailsSubscription.cqeResult; }
    public static TradeDetails tradeDetailsOf(TradeDetailsSubscription tradeDetailsSubscription) { return tradeDetailsSubscription.tradeDetails; }

    public static void setCqeResultOf(TradeDetailsSubscription tradeDetailsSubscription, CqeResult cqeResult) { tradeDetailsSubscription.cqeResult = cqeResult; }


    public static void requestUiRefresh(TradeDetailsSubscription tradeDetailsSubscription) { tradeDetailsSubscription.dispatchOrderStatus(); }
    /**
     * Goes through markStatusChanged, which sets the flag before dispatching, so the screen
     * receives true.
     */
    public static void markStatusAndRefresh(TradeDetailsSubscription tradeDetailsSubscription) {
        tradeDetailsSubscription.markStatusChanged();
    }

    /**
     * Field ids requested by onSubscribe, which builds its request set from these and may add one
     * more.
     */
    public static final FieldSet SUPPORTED_COLUMNS = new FieldSet(2, 5, 6, 10, 4, 13,
            35, 11, 12, 7, 20, 21, 22, 28, 5, 31, 23, 38, 14, 1, 39,
            40, 17, 0, 44, 46, 48, 47, 49, 50,
            24, 57, 58, 18, 59, 41, 64);

    /**
     * Links the trade-details listener to its owner: failures are only logged, and each details
     * object goes to updateTradeDetails.
     */
    public static class TradeDetailsCallback implements TradeDetailsListener {
        public TradeDetailsSubscription owner;

        public TradeDetailsCallback(TradeDetailsSubscription owner) {
            this.owner = owner;
        }

        @Override
        public void fail(String errorMessage) {
            LogUtils.logError("TradeDetailsProcessor fail: " + errorMessage);
        }

        @Override
        public void onTradeDetails(TradeDetails tradeDetails) {
            owner.updateTradeDetails(tradeDetails);
        }
    }
    /**
     * Releases the handler and keeps the trade details, so a later bind replays them.
     */
    public void detachFrom(BaseTradeDetailsActivity activity) { super.releaseHandler(activity); }
    public CqeResult getCqeResult() { return cqeResult; }
    /**
     * Needs a non-null account; requestLiquidationTrades checks for one before calling this.
     */
    public final Map buildExplainParams(Account selectedAccount) {
        Map explainParams = new HashMap();
        explainParams.put("account_id", selectedAccount.getAccountId());
        explainParams.put("exec_id", execId);
        return explainParams;
    }

    public boolean hasInstrumentDetails() {
        // True only when the trade has a conid/exchange and the record has a description that is
        // neither empty nor a lone "-"; for example, a description of "-" makes
        // openInstrumentDetails show the missing-details toast.
        return (this.tradeDetails != null &&
                this.tradeDetails.getConidExchange() != null) && (
                (this.record != null &&
                        StringUtils.isNotEmpty(this.record.getDescription()) &&
                        !"-".equals(this.record.getDescription())));
    }
    public boolean isStatusChanged() {
        return this.statusChanged;
    }

    /**
     * Runs on the UI thread when posted by dispatchOrderStatus, and passes the current status flag
     * along with the order.
     */
    public final void notifyOrderStatus(BaseTradeDetailsActivity _activity, OrderSubscription _order) { _activity.onOrderStatusUpdate(_order, this.statusChanged); }
    /**
     * Asks RecurringInvestmentManager for the investment behind this trade's recurring order id
     * and opens it on the UI thread when an id comes back. It needs tradeDetails to be set, and
     * nothing is requested when no activity is bound.
     */
    public void requestRecurringInvestmentId() {
        BaseTradeDetailsActivity _activity = (BaseTradeDetailsActivity)activity();
        if (_activity != null) {

            RecurringInvestmentManager.getInstance().requestInvestmentId(_activity, this.tradeDetails.getRecurringOrderId(), new ResultCallback() {
                @Override
                public void fail(String error) {
                    TradeDetailsSubscription.this.logger().err("Recurring Investment ID request failed: " + error);
                }

                @Override
                public void done(Object object) {
                    // The result is cast to Integer, and a null id opens nothing.
                    onInvestmentId((Integer) object);
                }
                public void onInvestmentId(Integer recurringInvestmentId) {
                    if (recurringInvestmentId != null) {
                        _activity.runOnUiThread(() -> this.showInvestment(_activity, recurringInvestmentId));
                    }
                }
                private void showInvestment(BaseTradeDetailsActivity _activity, Integer recurringInvestmentId) {
                    // The details are read again when the investment opens, because
                    // updateTradeDetails may have replaced them, or set them to null, since the
                    // request.
                    if (tradeDetailsOf(TradeDetailsSubscription.this) != null) {
                        RecurringInvestmentManager.openInvestment(_activity, recurringInvestmentId, tradeDetailsOf(TradeDetailsSubscription.this).getSymbol());
                    }
                }
            });
        }
    }
    public final void dispatchOrderStatus() {
        BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        // The activity and order are copied into locals, so the posted lambda uses exactly the
        // values checked here even if the fields change before it runs.
        OrderSubscription order = this.order;
        if (activity != null && order != null) {
            activity.runOnUiThread(() -> notifyOrderStatus(activity, order));
        }
    }

    public void updateTradeDetails(TradeDetails tradeDetails) {
        // Stores the details even when they are null, and forwards them to a bound screen on the
        // UI thread.
        this.tradeDetails = tradeDetails;

        BaseTradeDetailsActivity _activity = (BaseTradeDetailsActivity) activity();
        if (_activity != null)
            _activity.runOnUiThread(() -> notifyTradeDetails(_activity, tradeDetails));

        // Only the first details that carry an order id create the order subscription; later
        // details, even with a different order id, keep the existing one.
        if (tradeDetails != null && tradeDetails.getOrderId() != null && order == null) {
            order = Control.getInstance().createOrderSubscription(tradeDetails.getOrderId());
            order.subscribeWithOptions(orderListener, false, 30000L);
        }
    }
    public void openInstrumentDetails() {
        BaseActivity _activity = (BaseTradeDetailsActivity) activity();

        if (_activity != null) {
            if (hasInstrumentDetails()) {
                ConidExchange conidExchange = new ConidExchange(tradeDetails.getConidExchange());
                // For the OVERNIGHT exchange the contract is opened with the same conid but that
                // exchange; otherwise the trade's own conid/exchange string is used.
                ConidExchange newConidExchange = "OVERNIGHT".equals(tradeDetails.getExchange()) ? new ConidExchange(conidExchange.getConid(), tradeDetails.getExchange()) : conidExchange;
                new ContractDetailsNavigator().open(
                        new StatefulSubscriptionActivity.RunnableDialogState(),
                        _activity,
                        newConidExchange.getConidExchange(),
                        tradeDetails.getSecType());
                // This screen closes once the contract details screen has been opened.
                _activity.finish();
            } else {
                Toast.makeText(_activity, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }
    public OrderSubscription getOrderRecord() {
        return this.order;
    }

    /**
     * Replays the state to a newly bound screen: details first, which goes through
     * updateTradeDetails and can start the order subscription, then the record, then the order
     * with its status flag.
     */
    public void syncActivity(BaseTradeDetailsActivity activity) {
        updateTradeDetails(this.tradeDetails);

        Record record = this.record;
        if (record != null) {
            activity.updateFromRecord(record);
        }

        OrderSubscription order = this.order;
        if (order != null) {
            activity.onOrderStatusUpdate(order, this.statusChanged);
        }
    }

    /**
     * The flag is set before the dispatch, so the posted update carries true.
     */
    public final void markStatusChanged() {
        this.statusChanged = true;
        dispatchOrderStatus();
    }

    public Record getRecord() {
        return this.record;
    }

    @Override
    public void releaseHandler(Activity activity) {
        // Expects a BaseTradeDetailsActivity, because the cast fails for any other activity.
        detachFrom((BaseTradeDetailsActivity) activity);
    }

    public void setRecord(Record record) {
        // Listeners are swapped only when the new record differs from the current one, and the old
        // record loses this listener before the new one gains it; passing null leaves no record
        // listened to.
        if (this.record == null || !this.record.equals(record)) {
            unsubscribeRecord();
            this.record = record;
            subscribeRecord();
        }
    }

    @Override
    public FieldSet getFieldSet() {
        // The base class is given the contract-details field set, while the trade-details request
        // itself uses SUPPORTED_COLUMNS.
        return ContractDetailsData.FIELDS;
    }

    @Override
    public void onActivityBound(Activity activity) {
        syncActivity((BaseTradeDetailsActivity) activity);
    }

    @Override
    public void onRecordUpdate(Record rec) {
        BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();

        if (activity != null) {
            // Unlike the other pushes, this one calls the screen directly on the thread that
            // delivered the update.
            activity.updateFromRecord(rec);
        }
    }

    @Override
    public void onSubscribe() {
        Control c = Control.getInstance();
        FieldSet s = new FieldSet(SUPPORTED_COLUMNS);
        if (Control.getInstance().pinRequired().isActive()) {
            // Field 34 is added only while a PIN is required.
            s.add(34);
        }
        c.requestDepthSubscribe(execId, tradeKey, new marketdata.RequestOptions(s, false), new TradeDetailsCallback(this));
        AccountSubscriptionKeys.add(this);
        // Re-attaches to any record kept from earlier, which pairs with unsubscribeRecord in
        // onUnsubscribe.
        subscribeRecord();
    }

    /**
     * Sends an explain_liquidation_trades request with buildExplainParams and the trade's CQE key,
     * and needs tradeDetails to be set; when no account is selected, only a log line is written.
     */
    public void requestLiquidationTrades(Activity _activity) {
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            FeatureFlags.getInstance().request(_activity, "explain_liquidation_trades", buildExplainParams(account), null, this.tradeDetails.getCqeKey(), new ResultCallback() {
                @Override
                public void fail(String errorMsg) {
                    LogUtils.logError("CQE request fail: " + errorMsg);
                    BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) TradeDetailsSubscription.this.activity();
                    if (activity != null) {

                        // A failure is logged and, when a screen is bound, reported to it on the
                        // UI thread.
                        activity.runOnUiThread(() -> activity.onCqeFailed());
                    }
                }

                @Override
                public void done(Object t) {
                    onCqeResult((CqeResult) t);
                }
                public void onCqeResult(CqeResult result) {
                    // The result is stored before posting, so the screen reads it back through
                    // cqeResultOf on the UI thread.
                    setCqeResultOf(TradeDetailsSubscription.this, result);
                    BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) TradeDetailsSubscription.this.activity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> this.notifyCqeSucceeded(activity));
                    }
                }

                private void notifyCqeSucceeded(BaseTradeDetailsActivity activity) {
                    activity.onCqeSucceeded(cqeResultOf(TradeDetailsSubscription.this));
                }
            });
        } else {
            LogUtils.logWithFlag("Cqe param account is null", true);
        }
    }

    public final void subscribeRecord() {
        if (this.record != null) {
            this.record.addListener(this);
        }
    }

    public final void unsubscribeRecord() {
        if (this.record != null) {
            this.record.removeListener(this);
        }
    }
    @Override
    public void onUnsubscribe() {
        unsubscribeRecord();
        if (this.order != null) {
            // The order field keeps its value after unsubscribing, so updateTradeDetails will not
            // create another order subscription on a later subscribe.
            this.order.unsubscribe();
        }
    }
}
