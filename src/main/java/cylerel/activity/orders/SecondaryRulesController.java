/*
 * Drives the order-rules requests of an exit-strategy screen on behalf of an
 * ExitStrategySubscription. At construction it decides, from AccountUtils.isMultiAccount, whether
 * to follow a separate record, which is cached in cachedRecord. statusListener relays that
 * record's updates to the current OrderRecordHandler. Attach-bracket rules are built either from
 * the held position (at most one successful request) or from a parent order's status. Loaded rules
 * go back to the subscription. subscribe and unsubscribe map to detachRecord and cleanup, which
 * attach and release the listener, the snapshot and the parent order's submitter as a pair.
 */
package cylerel.activity.orders;

import android.app.Activity;

import util.StringUtils;

import account.AllocationDataHolder;
import control.AccountUtils;
import control.Control;
import control.PriceRules;
import control.Record;
import control.RecordListener;

import handlers.OrderRecordHandler;

import cylerel.activity.contractdetails.ContractDetailsUtils;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.orders.BaseOrderSubscriptionLogic;
import cylerel.shared.activity.orders.OrderEntryCallbacks;
import cylerel.shared.activity.orders.OrderEntryController;
import cylerel.shared.activity.orders.OrderEntryUtils;
import cylerel.shared.activity.orders.OrderSubmitter;

import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;
import orders.TimeInForce;
import orders.OrderTypeToken;

import utils.LogUtils;
import utils.NumberUtils;

/**
 * Encapsulate secondary orders management such as requesting for order rules
 * and processing a response.
 */
public class SecondaryRulesController extends BaseOrderSubscriptionLogic {

    /**
     * The owning subscription, which receives every rules result through onRulesUpdated; it is the
     * same object held in provider.
     */
    public final ExitStrategySubscription editProvider;
    public final OrderEntryCallbacks host2;
    /**
     * This is the record mode. It is set at construction from isMultiAccount and can later only be
     * switched on, by loadRecord.
     */
    public boolean useRecord;
    /**
     * The record followed in record mode, keyed by getOrderId. It is filled lazily by
     * loadCachedRecord.
     */
    public Record cachedRecord;
    /**
     * Assigned through setHandler. The pause and resume callbacks call it without a null check, so
     * it must be set before the activity pauses or resumes.
     */
    public OrderRecordHandler handler;
    /**
     * The same subscription, typed as a lifecycle-delegating activity; getRulesHolder casts its
     * delegate to ChartSubscription.
     */
    public final LifecycleDelegatingActivity provider;

    public SecondaryRulesController(ExitStrategySubscription provider, OrderEntryController source) {
        super(source);
        editProvider = provider;
        final String accountId = source.getAccountId();
        useRecord = AccountUtils.isMultiAccount(AllocationDataHolder.accounts());
        cachedRecord = useRecord ?
                Control.getInstance().getRecord(getOrderId()) :
                null;
        host2 = source.getView();
        this.provider = provider;
        // Alerts are requested for the account that matches the controller's account id at
        // construction time.
        getRulesHolder().getChartView().requestAlertsFor(AllocationDataHolder.find(accountId));
    }

    // guards against requesting the position bracket rules more than once
    public final AtomicBoolean requested = new AtomicBoolean();
    // forwards snapshot updates of the order record to the current handler
    public final RecordListener statusListener = new RecordListener() {
        @Override
        public void onRecordUpdate(Record record) {
            if (handler != null) {
                handler.bindRecord(record);
            }
        }
    };

    @Override
    public boolean isInitialRulesNeeded(OrderRulesResponse r, OrderRulesType type) {
        // Always answers false, so initial rules are asked for only when requestInitialRules2 is
        // called explicitly.
        return false;
    }

    @Override
    public void onActivityPaused(Activity act) {
        super.onActivityPaused(act);
        // Drops the activity reference on pause, so the handler does not hold on to a paused
        // screen.
        handler.setActivity(null);
    }

    @Override
    public void onActivityResumed(Activity act) {
        super.onActivityResumed(act);
        handler.setActivity((ExitStrategyActivity) act);
        // The rebinding is done only while the provider is active. In record mode the snapshot
        // button is refreshed first, and then the handler gets currentRecord, which is the cached
        // record in record mode and the order's own record otherwise.
        if (provider.isActive()) {
            if (useRecord) {
                ((ExitStrategyActivity) act).updateSnapshotButton();
            }
            handler.bindRecord(currentRecord());
        }
    }

    @Override
    public void onRulesUpdated(OrderRulesResponse result, char side2) {
        editProvider.onOrderRulesLoaded(result);
    }

    public void requestSecondaryRules(OrderRulesResponse r) {
        // requested is set only after a request is actually sent. A call that returns early
        // because the position size is empty therefore leaves it clear, and a later call can try
        // again.
        if (r == null || requested.get())
            return;

        final PriceRules priceRules = r.getPriceRules();
        final OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        final Record rec = getRecord();
        // A missing position becomes 0.0 and the sign is dropped; for example, a position of -100
        // is requested as 100.
        final Double quantity = NumberUtils.parseDouble(ContractDetailsUtils.getPosition(rec, getAccountId()));
        final String positionSize = OrderEntryUtils.getPositionSize(rec, r);
        if (StringUtils.isEmpty(positionSize)) {
            return;
        }
        LogUtils.log("requestSecondaryRules for position", true);

        // The request is a LIMIT attach-bracket with the position size and the default time in
        // force.
        requestSecondaryRules(type, OrderPresets.buildOrderRulesRequest(priceRules, type, false,
                quantity == null ? 0.0 : Math.abs(quantity), null, null,
                OrderTypeToken.LIMIT.getDisplayName(), positionSize,
                null, null, null, null,
                TimeInForce.DEFAULT.getCode(), Boolean.FALSE,
                null, null, null, null));
        requested.set(true);
    }

    public void refreshSnapshotButton() {
        // Subscribes a snapshot of the getOrderId key with statusListener, then refreshes the
        // button only when the host currently has an activity. That activity is assumed to be an
        // ExitStrategyActivity.
        Control.getInstance().subscribeSnapshot(getOrderId(),
                statusListener, AccountUtils.SNAPSHOT_FIELDS);
        final Activity act = host2.getActivity();
        if (act != null) {
            final ExitStrategyActivity pact = (ExitStrategyActivity) act;
            pact.updateSnapshotButton();
        }
    }

    public final String getOrderId() {
        return getRecord().getKey().getConidEx();
    }

    public void loadRecord() {
        // This is a one-way switch into record mode. The record is fetched afresh, bound to the
        // handler, and its snapshot subscribed.
        if (!useRecord) {
            useRecord = true;
            cachedRecord = Control.getInstance().getRecord(getOrderId());
            handler.bindRecord(cachedRecord);
            refreshSnapshotButton();
        }
    }

    public Record currentRecord() {
        return useRecord ?
                loadCachedRecord() :
                getRecord();
    }

    public void requestInitialRules2() {
        requestRules(getRecord(), getDefaultCharValue(), OrderRulesType.INITIAL);
    }

    public final Record loadCachedRecord() {
        // The assignment inside the conditional caches the first lookup, so later calls return the
        // same record until cachedRecord is replaced.
        return cachedRecord == null ?
                (cachedRecord = Control.getInstance().getRecord(getOrderId())) :
                cachedRecord;
    }

    /**
     * Despite its name, this attaches statusListener to the record, renews the snapshot in record
     * mode, and subscribes the parent order's submitter if there is one. cleanup undoes each of
     * these steps.
     */
    public void detachRecord() {
        getRecord().addListener(statusListener);
        if (useRecord) {
            refreshSnapshotButton();
        }
        final OrderSubmitter submitter = getRulesSubscriptionValue();
        if (submitter != null) {
            submitter.subscribe(false);
        }
    }

    public void requestSecondaryRulesForStatus(final OrderSubscription orderStatusRecord, final OrderRulesResponse r) {
        LogUtils.log("requestSecondaryRules orderStatusRecord=" + orderStatusRecord, true);
        final PriceRules priceRules = r.getPriceRules();
        final OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        final OrderTypeToken tt = OrderTypeToken.findByCode(orderStatusRecord.getType());
        final boolean isAtTrailLmt = tt == OrderTypeToken.TRAILING_STOP_LIMIT;
        final String originalOrderType = tt.getDisplayName();
        final Number deltaNumber = orderStatusRecord.getTrailingAmt();
        // The trailing amount goes into either the amount slot or the percent slot, depending on
        // its unit. For example, unit "%" with amount 5 passes (null, 5), while any other unit
        // passes (5, null).
        final boolean deltaIsPercentage = "%".equals(orderStatusRecord.getTrailingAmtUnit());
        final String orderStatusTrailStopPrice = orderStatusRecord.getStopPrice();
        final String orderStatusAuxPrice = orderStatusRecord.getStopPrice();
        final Double trailStopPrice = priceRules.parsePrice(isAtTrailLmt ? orderStatusTrailStopPrice : orderStatusAuxPrice);
        final Double lmtPrice = priceRules.parsePrice(orderStatusRecord.getLimit());
        // The reference price is the order status's price, or its fallback, parsed as a Double.
        final Double price = NumberUtils.parseDouble(orderStatusRecord.getPriceOrFallback());
        final Double lossProtectThreshold = null; // no order status field carries a loss threshold

        requestSecondaryRules(type, OrderPresets.buildOrderRulesRequest(priceRules, type, false,
                deltaIsPercentage ? null : deltaNumber,
                deltaIsPercentage ? deltaNumber : null,
                orderStatusRecord.getTrailingAmtUnit(),
                originalOrderType,
                trailStopPrice, lmtPrice, lmtPrice, price, lossProtectThreshold,
                TimeInForce.DEFAULT.getCode(), Boolean.FALSE,
                orderStatusRecord.getTif(),
                null, null, null));
    }

    public ChartSubscription getRulesHolder() {
        // Assumes the provider's delegate is a ChartSubscription; any other delegate fails the
        // cast.
        return (ChartSubscription) provider.getDelegate();
    }

    public OrderRecordHandler getHandlerField() {
        return handler;
    }

    public void setHandler(OrderRecordHandler handler) {
        this.handler = handler;
    }

    public void cleanup() {
        // Releases what detachRecord set up: the listener, the snapshot in record mode and the
        // submitter. It then clears the pending requests through resetRequests.
        getRecord().removeListener(statusListener, true);
        if (useRecord) {
            Control.getInstance().unsubscribeSnapshot(getRecord().getConid());
        }
        final OrderSubmitter submitter = getRulesSubscriptionValue();
        if (submitter != null) {
            submitter.unsubscribe();
        }
        resetRequests();
    }

    // What the exit strategy's subscription asks of its order logic.

    /** The parent order's status subscription; null for a position. */
    public OrderSubmitter getOrderHolder() {
        return getRulesSubscriptionValue();
    }

    /** Follows the record (the screen's header) and the parent order's status again (the screen resumed). */
    public void subscribe() {
        detachRecord();
    }

    public void unsubscribe() {
        // The counterpart of subscribe, releasing the listener, snapshot and submitter through
        // cleanup.
        cleanup();
    }

    /** The parent order's data came: the rules states are checked again. */
    public void clear() {
        refreshInitialState();
    }
}
