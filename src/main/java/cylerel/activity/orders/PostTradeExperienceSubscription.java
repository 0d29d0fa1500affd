/*
 * Backs the post-trade order screen: the live orders for this contract, price updates for the
 * contract's legs and its underlying, and a post-trade chart delegate. The constructor requires
 * contract details in the arguments, configures and filters the order holder, and loads the
 * underlying record. Listener callbacks pass through runOnUi and reach the bound fragment only
 * when it is a PostTradeExperienceFragment with an activity available. onSubscribe starts the live
 * orders, the leg and underlying listeners and the chart, and onUnsubscribe undoes them in roughly
 * reverse order. preBind and postUnbind connect the order-entry fragment to the order tracker and
 * to the chart frame.
 */
package cylerel.activity.orders;

import fields.FieldIds;
import fields.FieldSet;

import android.os.Bundle;

import control.Control;
import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.activity.orders.OrderEntryBase;
import cylerel.shared.activity.orders.OrderEntryView;
import cylerel.shared.chart.ChartConfigMapper;

import app.orders.AccountLiveOrdersLogic;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import orders.OrderRulesResponse;
import orders.OrderView;
import orders.OrdersStatusFilter;

import orderlist.OrderHolder;

import contractdetails.ContractDetailsData;

import strings.ResourceStrings;

import util.StringUtils;

import utils.OrderPredicate;

import app.contract.SecType;

import refresh.RefreshController;

import messages.BaseRequest;

import fields.AccountFields;

public class PostTradeExperienceSubscription extends OrderEntryBase {

    /**
     * The market data fields requested for the main record through getFields.
     */
    public static final FieldSet allColumns = new FieldSet(
            FieldIds.SYMBOL,
            FieldIds.SEC_TYPE,
            FieldIds.CONTRACT_DESCRIPTION,
            FieldIds.BID,
            FieldIds.ASK,
            FieldIds.LAST,
            FieldIds.BID_SIZE,
            FieldIds.ASK_SIZE,
            FieldIds.HIGH,
            FieldIds.LOW,
            FieldIds.OPEN,
            FieldIds.CLOSE,
            FieldIds.CHANGE,
            FieldIds.CHANGE_PERCENT,
            FieldIds.VOLUME,
            FieldIds.MARK_PRICE,
            FieldIds.POSITION);
    /**
     * Its ids become the column list of the live orders holder.
     */
    public static final FieldSet liveOrderColumns = new FieldSet(FieldIds.SYMBOL,
            FieldIds.SEC_TYPE,
            FieldIds.BID,
            FieldIds.ASK,
            FieldIds.LAST,
            FieldIds.BID_SIZE,
            FieldIds.ASK_SIZE,
            FieldIds.CHANGE);
    /**
     * The fields that underlyingListener watches on the underlying record.
     */
    public static final FieldSet underlyingColumns = new FieldSet(FieldIds.SYMBOL,
            FieldIds.SEC_TYPE,
            FieldIds.LAST,
            FieldIds.VOLATILITY);

    /**
     * Legs are watched for their last price only.
     */
    public static final FieldSet legColumns = new FieldSet(FieldIds.LAST);

    public final SecType secType;
    /**
     * Field initializers run after the super constructor returns, so getConidExchange already sees
     * the state set by the base class.
     */
    public final OrderHolder liveOrdersModel = new OrderHolder(getConidExchange(), new ArrayList(liveOrderColumns.getIds())) {
        @Override
        public String getModelName() {
            return "PostTradeExperienceSubscription.ContractLiveOrdersTableModel";
        }

        @Override
        public String getTitle() {
            return ResourceStrings.getString(R.string.NO_ORDERS);
        }

        @Override
        public long getDefaultId() {
            // Uses the same 0x1800000 bit mask over the base default id.
            return super.getDefaultId() | 0x1800000L;
        }

        @Override
        public String getEmptyMessage() {
            return "pt";
        }
    };

    public Record underlyingRecord;
    public OrderEntryView orderFragment;
    public RefreshController.RefreshTask refreshTask;

    @SuppressWarnings("unchecked")
    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey key,
                                           Bundle arguments) {
        super(key, arguments);

        AccountLiveOrdersLogic liveOrderModel = (AccountLiveOrdersLogic)liveOrdersModel.getLogic();
        // accountFilter is declared further down, but all field initializers run before this
        // constructor body, so it is already set here.
        liveOrderModel.setFilter(accountFilter);
        liveOrderModel.setStatusFilter(OrdersStatusFilter.ALL);
        liveOrderModel.setRefreshEnabled(true);

        // Construction fails with IllegalArgumentException when the "cylerel.contractdetails.data"
        // parcelable is missing.
        final ContractDetailsData contractData = arguments.getParcelable("cylerel.contractdetails.data");

        if (contractData == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }
        final String underlyingSecType = contractData.getSecType();

        // Uses the contract data's sec type and falls back to the
        // "cylerel.activity.underlying.secType" argument when that is empty.
        secType = SecType.fromCode(StringUtils.isEmpty(underlyingSecType)
                ? (arguments.getString("cylerel.activity.underlying.secType"))
                : underlyingSecType);

        ChartSubscription chartSub = getChartSubscription();
        // The orders overlay is attached only when the record supports a chart and a chart
        // delegate exists.
        if (isChartSupported() && chartSub != null) {
            chartSub.attachOrdersModel(liveOrdersModel);
        }

        // The underlying listener is attached here at construction and re-attached in onSubscribe;
        // onUnsubscribe removes it.
        loadUnderlyingRecord(getRecord());
    }

    private void startLiveOrders() {
        // Start and stop check isLoaded, so repeated calls do not start or stop the holder twice.
        if (!liveOrdersModel.isLoaded()) {
            liveOrdersModel.onStart();
        }
    }

    private void stopLiveOrders() {
        if (liveOrdersModel.isLoaded()) {
            liveOrdersModel.onStop();
        }
    }

    public final OrderPredicate accountFilter = new OrderPredicate() {
        // Maps an order's conid, as a string, to a related conid that matched this contract. Later
        // messages without a related conid still pass.
        public Map<String, String> accountCache = new Hashtable<String, String>();

        @Override
        public boolean accept(Object o) {
            return accept((BaseRequest) o);
        }

        public boolean accept(BaseRequest r) {
            Long conId = AccountFields.CONID.getLong(r);
            // An order on this exact conid is accepted at once.
            if (StringUtils.areEqual(conId, getConid())) {
                return true;
            }

            String acc = Long.toString(PostTradeExperienceSubscription.this.getConid());
            String conIdStr = null;
            String accCache = AccountFields.RELATED_CONID.getString(r);

            if (conId != null) {
                conIdStr = Long.toString(conId.longValue());
            }

            // When no related conid is sent, the cached one for the same order conid is used. For
            // example, if this conid is 100 and a first message has conid 42 with related 100,
            // then "42" is cached and accepted. A later message for 42 with no related conid is
            // accepted through the cache.
            if (accCache == null) {
                accCache = conIdStr == null ? null : accountCache.get(conIdStr);
            } else if (conIdStr != null && StringUtils.equals(accCache, acc)) {
                accountCache.put(conIdStr, accCache);
            }

            return StringUtils.equals(accCache, acc);
        }
    };

    public final RecordListener underlyingListener = new RecordListener() {

        @Override
        public FieldSet getFieldSet() {
            return getUnderlyingColumns();
        }

        @Override
        public void onRecordChanged(final Record rec, final FieldIdSnapshot snapshot) {
            // Handling is deferred through runOnUi instead of running inside the callback.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleUnderlying(rec, snapshot);
                }
            });
        }

        public final void handleUnderlying(Record rec, FieldIdSnapshot snapshot) {
            ActivityFeatures fragment = getFragment();
            // Updates are dropped unless the bound fragment is a PostTradeExperienceFragment whose
            // activity is still available.
            if (fragment instanceof PostTradeExperienceFragment && fragment.getActivityIfSafe() != null) {
                ((PostTradeExperienceFragment)fragment).updateFromUnderlyingRecord(rec, snapshot);
            }
        }

    };

    public final RecordListener legListener = new RecordListener() {

        @Override
        public FieldSet getFieldSet() {
            return getLegColumns();
        }

        @Override
        public void onRecordChanged(final Record rec, final FieldIdSnapshot snapshot) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleLeg(rec, snapshot);
                }
            });
        }

        private void handleLeg(Record rec, FieldIdSnapshot snapshot) {
            ActivityFeatures fragment = getFragment();
            if (fragment instanceof PostTradeExperienceFragment && fragment.getActivityIfSafe() != null) {
                ((PostTradeExperienceFragment)fragment).updateFromLegRecord(rec, snapshot);
            }
        }
    };

    @Override
    public OrderView getOrderView() {
        return getOrderTracker().createOrderData(getOrderRules());
    }

    @Override
    public void onOrderRulesResponse(OrderRulesResponse rulesResponse) {
        // A rules response refreshes the main order only while an order-entry fragment is bound.
        if (orderFragment != null) {
            orderFragment.updateMainOrderFromOrderData();
        }
    }

    public boolean isChartSupported() {
        return ChartConfigMapper.supportsChart(getRecord());
    }

    public PostTradeExperienceChartSubscription getChartSubscription() {
        return (PostTradeExperienceChartSubscription)super.getDelegate();
    }

    @Override
    public PostTradeExperienceChartSubscription createDelegate() {
        return new PostTradeExperienceChartSubscription(this);
    }

    public static FieldSet getLegColumns() {
        return legColumns;
    }

    public static FieldSet getUnderlyingColumns() {
        return underlyingColumns;
    }

    public final boolean attachLegListener(Record rec) {
        // The boolean result decides whether attachLegListeners includes this leg in the batched
        // record request.
        return rec.addListener(legListener, true);
    }

    public final boolean detachLegListener(Record rec) {
        return rec.removeListener(legListener, true);
    }

    /** The parameters the post-trade and calendar web apps open with: the order's contract and id. */
    public StringBuilder getWebAppParams() {
        StringBuilder params = new StringBuilder();
        utils.AppUtils.appendParam(params, "conid", getConid());
        utils.AppUtils.appendParam(params, "orderId", getOrderId());
        return params;
    }

    public SecType getSecType() {
        return secType;
    }

    public void triggerRefresh() {
        // Created once on first use and reused for every later refresh.
        if (refreshTask == null) {
            refreshTask = new RefreshController.RefreshTask(this);
        }
        refreshTask.execute();
    }

    @Override
    public FieldSet getFields() {
        return allColumns;
    }

    @Override
    public void postUnbind(ActivityFeatures f) {
        // The fragment is detached from the chart frame and orderFragment is cleared before the
        // base unbind runs.
        final ChartSubscription chartSub = getChartSubscription();
        if (chartSub != null) {
            chartSub.onFrameDetached(f);
        } else {
            getLogger().err(".postUnbind can't unbind fragment into chart subscription. Subscription was not found");
        }
        orderFragment = null;
        super.postUnbind(f);
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceSubscription";
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();

        startLiveOrders();

        attachLegListeners();

        // The underlying is re-requested only when the listener was actually added.
        if (underlyingRecord != null && underlyingRecord.addListener(underlyingListener, true)) {
            Control.getInstance().sendRecordUpdate(underlyingRecord);
        }

        if (isChartSupported()) {
            SubscriptionHandler chartSub = getChartSubscription();
            if (chartSub != null) {
                Record rec = getRecord();
                chartSub.subscribe(getConidExchange(), rec);
            }
        }
    }

    @Override
    public void preBind(ActivityFeatures f) {
        super.preBind(f);
        // The bound fragment must be an OrderEntryView, or this cast fails; it is then registered
        // with the order tracker.
        orderFragment = (OrderEntryView)getFragment();
        getOrderTracker().attachListener(orderFragment);
        final ChartSubscription chartSub = getChartSubscription();
        if (chartSub != null) {
            chartSub.onFrameAttached(f);
        } else {
            getLogger().err(".preBind can't bind fragment into chart subscription. Subscription was not found");
        }

    }

    @Override
    public void onUnsubscribe() {
        // The chart is unsubscribed first, then the live orders, the leg listeners and the
        // underlying listener are released, and the base unsubscribe runs last.
        orderFragment = null;
        SubscriptionHandler handler = getChartSubscription();

        if (handler != null) {
            handler.unsubscribe(getConidExchange(), true);
        }

        stopLiveOrders();
        detachLegListeners();
        detachUnderlyingListener();
        super.onUnsubscribe();
    }

    public final void attachLegListeners() {
        final List<Record> legRecs = getRecord().legs();
        if (!legRecs.isEmpty()) {
            // The filter attaches the listener as a side effect and keeps only the legs where
            // attaching succeeded. Those legs are sent in a single list request.
            List<Record> recs = legRecs.stream().filter(rec -> attachLegListener(rec)).
                    collect(Collectors.toList());
            if (!recs.isEmpty()) {
                Control.getInstance().sendRecordsList(recs);
            }
        }
    }

    public final void detachLegListeners() {
        final List<Record> recs = getRecord().legs();
        if (!recs.isEmpty()) {
            // Mirrors attachLegListeners: only legs whose listener was actually removed are sent
            // in the update list.
            List<Record> updateSent = recs.stream().filter(rec -> detachLegListener(rec)).
                    collect(Collectors.toList());
            if (!updateSent.isEmpty()) {
                Control.getInstance().sendRecordsList(updateSent);
            }
        }
    }

    public void loadUnderlyingRecord(Record rec) {
        String underlyingCode = rec.getUnderlyingCode();
        // The underlying record is built only once, and only when the record has a non-empty
        // underlying code.
        if (underlyingRecord == null && StringUtils.isNotEmpty(underlyingCode)) {
            underlyingRecord = Control.getInstance().buildRecordByCode(underlyingCode);
            if (underlyingRecord.addListener(underlyingListener, true)) {
                Control.getInstance().sendRecordUpdate(underlyingRecord);
            }
        }
    }

    public final void detachUnderlyingListener() {
        // The record is kept after its listener is removed, so onSubscribe can attach the listener
        // again.
        Record rec = underlyingRecord;
        if (rec != null && rec.removeListener(underlyingListener, true)) {
            Control.getInstance().sendRecordUpdate(rec);
        }
    }

    public Record getUnderlyingRecord() {
        return underlyingRecord;
    }
}
