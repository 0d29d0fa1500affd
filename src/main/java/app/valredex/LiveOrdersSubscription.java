/*
 * Keeps a live orders table for the selected account and connects it to the orders fragment when
 * one is bound. Column ids come from a fixed default list plus optional columns driven by config,
 * and they feed a LiveOrdersTableModel. That model's logic inserts OCA group headers, a separator
 * and a clarification row around the loaded rows, and strips them again before the next load. The
 * model subscribes and unsubscribes together with the inherited account listener. Cancel callbacks
 * and table errors report through a shared message state, and changing the contract resubscribes.
 */
package app.valredex;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.orders.AccountLiveOrdersLogic;
import app.orders.LiveOrdersLogic;
import app.orders.TradeFilter;

import clarification.ClarificationCache;

import app.contract.ConidExchange;
import app.contract.ContractDetailsNavigator;

import control.Control;
import control.ControlFlags;

import crypto.ContractClarificationOrigin;

import fields.FieldIds;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.liveorders.OrdersFragment;
import cylerel.activity.orders.OrderMessageUtils;
import cylerel.activity.portfolio.OCAOrderRowHeaderData;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.persistent.PersistentConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cylerel.activity.trades.ClarificationRow;
import orderlist.GroupedOrderRow;
import orderlist.LiveOrderRow;
import orderlist.OrderHolder;
import orderlist.SeparatorRow;

import orders.LiveOrderStatusFilterFlagType;
import orders.OrderCallback;
import orders.OrderQueryRequest;
import orders.OrderRecord2;

import util.StringUtils;

import utils.ArrayUtils;
import utils.LogUtils;

public class LiveOrdersSubscription extends BaseOrdersSubscription
{
    /**
     * Column ids always requested. buildColumnIds copies this fixed-size list before appending
     * optional ids.
     */
    public static final List DEFAULT_COLUMNS = Arrays.asList(new Integer[]{
            FieldIds.STATUS,
            FieldIds.ORDER_ID,
            FieldIds.SIDE,
            FieldIds.TOTAL_SIZE,
            FieldIds.MARKET_PRICE,
            FieldIds.LIMIT_PRICE,
            FieldIds.AUX_PRICE,
            FieldIds.ORDER_TYPE,
            FieldIds.FILLED_SIZE,
            FieldIds.TIME_IN_FORCE,
            FieldIds.BID_SIZE,
            FieldIds.ALGO,
            FieldIds.ORDER_REF,
            FieldIds.ACCOUNT,
            FieldIds.ADDITIONAL_INFO
    });

    /**
     * Message state fed by table errors and by both cancel processors.
     */
    public final StatefulSubscriptionActivity.MessageState errorHandler = new StatefulSubscriptionActivity.MessageState();
    public final OrderCallback cancelProcessor = new CancelOrderProcessor();
    /**
     * Variant that calls refreshNotifier.finish() when a cancel response carries no message.
     */
    public final OrderCallback refreshCancelProcessor = new CancelOrderProcessor(true);
    public final StatefulSubscriptionActivity.FinishState refreshNotifier = new StatefulSubscriptionActivity.FinishState();
    public final OrderHolder tableModel;

    public LiveOrdersSubscription(ConidExchange conidex, BaseSubscription.SubscriptionKey key2)
    {
        super(key2);

        List columnIds = buildColumnIds();

        // Built once per subscription. Later contract changes go through changeConidEx instead of
        // a new model.
        tableModel = new LiveOrdersTableModel(conidex, columnIds, LiveOrdersLogic.counter);

    }

    public static List buildColumnIds()
    {
        List columnIds = new ArrayList<>(DEFAULT_COLUMNS);

        // Optional ids are appended in this order, so with both settings on the list ends with
        // FUTURE_ROLL, COMPANY_NAME.
        if (PersistentConfig.instance.isFutureRoll()) {
            columnIds.add(FieldIds.FUTURE_ROLL);
        }

        if (PersistentConfig.instance.shouldShowCompanyName()) {
            columnIds.add(FieldIds.COMPANY_NAME);
        }
        return columnIds;
    }

    /**
     * Held for later retrieval through getIntent. It stays null until setPendingIntent is called.
     */
    public Intent mPendingIntent = null;
    public Intent getIntent()
    {
        return mPendingIntent;
    }

    public void setPendingIntent(Intent i)
    {
        mPendingIntent = i;
    }

    public class LiveOrdersTableModel extends OrderHolder {
        public LiveOrdersTableModel(ConidExchange conidex, List columnIds, int counter) {
            super(conidex, columnIds, counter);
        }

        @Override
        public AccountLiveOrdersLogic createLogic(ConidExchange conidex, List columnIds, int counter) {
            // The logic gets this model as both listener arguments, plus the default id flags from
            // getDefaultId and the status filter flag read from shared preferences.
            return new AccountLiveOrdersLogic(this, this, conidex, getDefaultId(), columnIds, counter, filterOptions(), getEmptyMessage(),
                    false, LiveOrderStatusFilterFlagType.getBySharedPref()) {
                // Group rows inserted by the last load, tracked so prepareRows can remove exactly
                // those before the next load.
                public final List addedRows = new ArrayList();
                public final SeparatorRow separator = new SeparatorRow();
                public ClarificationRow clarificationRow;

                // Shows or hides the clarification row where it sits. If the row is no longer in
                // the model's rows, nothing happens.
                public final void updateClarificationRow(boolean shouldExist) {
                    int idx = LiveOrdersTableModel.this.rows().indexOf(clarificationRow);
                    if (idx == -1) {
                        return;
                    }
                    if (shouldExist) {
                        LiveOrdersTableModel.this.showRow(idx);
                    } else {
                        LiveOrdersTableModel.this.hideRow(idx);
                    }
                }

                @Override
                public void onRowsLoaded(List list) {
                    // add grouped rows
                    List headerDatas = OrderMessageUtils.groupOrderRows(list);
                    // Each header goes at its group's minimum index plus i, because every earlier
                    // insertion pushed later rows down by one. Example: headers with minimum
                    // indices 0 and 3 go to positions 0 and 4, so the second still lands before
                    // its original row.
                    for (int i = 0; i <= headerDatas.size() - 1; i++) {
                        OCAOrderRowHeaderData data = (OCAOrderRowHeaderData) headerDatas.get(i);
                        GroupedOrderRow row = new GroupedOrderRow(data.getOcaGroupId(), data.getOcaLegSymbolList());
                        addedRows.add(row);
                        list.add(data.getMinIndex() + i, row);
                    }
                    // The separator is added only when Control's PIN requirement is active and the
                    // list has at least one row.
                    if (Control.instance().pinRequired().isActive() && !list.isEmpty()) {
                        list.add(separator);
                    }

                    // Every item is cast to LiveOrderRow here. Highlighted rows and rows whose
                    // order has no crypto product type are dropped.
                    List rows = ArrayUtils.filter(list,
                            row -> {
                                LiveOrderRow orderRow = (LiveOrderRow) row;
                                if (orderRow.isHighlighted()) {
                                    return false;
                                }
                                String cryptoProductType = orderRow.orderRecord().getCryptoProductType();
                                return StringUtils.isNotEmpty(cryptoProductType);
                            }
                    );

                    // add clarification row for the first not highlighted crypto row
                    if (LogUtils.isNotEmpty(rows)) {
                        LiveOrderRow orderRow = (LiveOrderRow) rows.get(0);
                        String secType = orderRow.orderRecord().getCryptoProductType();
                        // The clarification row is appended only if the cache says this product
                        // type is not pending for the POSITION origin. Its callback toggles the
                        // row through updateClarificationRow.
                        if (ClarificationCache.getInstance().isNotPending(secType, ContractClarificationOrigin.POSITION)) {
                            list.add(
                                    clarificationRow = new ClarificationRow(secType, visible -> {
                                        updateClarificationRow(visible);
                                    })
                            );
                        }
                    }

                    // The base handler receives the list with every inserted row already in place.
                    super.onRowsLoaded(list);
                }

                @Override
                public void prepareRows(List list) {
                    // Inserted rows are removed before the base prepares the list, so repeated
                    // loads do not stack duplicate headers, separators or clarification rows.
                    if (clarificationRow != null)
                        list.remove(clarificationRow);
                    list.remove(separator);
                    list.removeAll(addedRows);
                    addedRows.clear();

                    super.prepareRows(list);
                }

                @Override
                public boolean shouldRefresh() {
                    return false;
                }
            };

        }

        @Override
        public String getModelName() {
            return "LiveOrdersTableModel";
        }

        @Override
        public void onError(String errorMessage) {
            errorHandler.showMessage(errorMessage);
        }

        @Override
        public long getDefaultId() {
            long flags = super.getDefaultId();
            // ORs a fixed flag mask into the base default id. The first, wider mask is used when
            // ORDER_ATTRIBUTES reports enabled, with true passed to isEnabled.
            return ControlFlags.ORDER_ATTRIBUTES.isEnabled(true) ? 0x2000008803908L | flags : 0x803908L | flags;
        }
    }

    @Override
    public void destroy(ActivityFeatures subscriptionFeatures) {
        // The table model is destroyed before the base teardown runs.
        tableModel.destroy();
        super.destroy(subscriptionFeatures);
    }

    public OrderHolder getTableModel()
    {
        return tableModel;
    }

    @Override
    public void onSubscribe()
    {
        super.onSubscribe();
        // The model subscribes first, then receives the currently selected account.
        tableModel.subscribe();

        tableModel.setAccount(Control.instance().getSelectedAccount());
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures f) {
        ((OrdersFragment) f).unbindTable();
    }

    @Override
    public void onFragmentBound(ActivityFeatures f) {
        ((OrdersFragment) f).bindTable();
    }

    @Override
    public void onUnsubscribe()
    {
        // The base removes the account listener before the model unsubscribes.
        super.onUnsubscribe();
        tableModel.unsubscribe();
    }

    @Override
    public boolean setFilter(TradeFilter filter, boolean force)
    {
        logger().log("setFilter " +  filter);
        // A filter equal to the current one by StringUtils.areEqual returns false with no change.
        // A different filter is stored through setFilter2 and true is returned.
        if (!StringUtils.areEqual(getFilter(), filter)) {
            setFilter2(filter);
            return true;
        }
        return false;
    }

    public void changeConidEx(ConidExchange conidex)
    {
        logger().log(".changeConidEx new ConidEx = " + conidex);
        // The model receives the new contract before resubscribe, so the new subscription uses it.
        tableModel.changeConidex(conidex);
        resubscribe();
    }

    public void showOrderDetails(OrderRecord2 oRec) {
        FragmentActivity activity = (FragmentActivity) activity();
        // Nothing opens when no activity is attached or the activity is finishing.
        if ((activity != null) && !activity.isFinishing()) {
            new ContractDetailsNavigator().openInternal(new StatefulSubscriptionActivity.RunnableDialogState(), activity, oRec.getConidex(), oRec.getSecurityType(), null, false, false);
        }
    }

    public OrderCallback getRefreshCancelProcessor() {
        return refreshCancelProcessor;
    }

    public OrderCallback getCancelProcessor() {
        return cancelProcessor;
    }

    /**
     * Reports the result of a cancel. A non-empty portfolio value is shown as a message. An empty
     * one calls refreshNotifier.finish() only when refreshOnFailure is set.
     */
    public final class CancelOrderProcessor implements OrderCallback {

        public final boolean refreshOnFailure;

        public CancelOrderProcessor() {
            this(false);
        }

        public CancelOrderProcessor(boolean refreshOnFailure) {
            this.refreshOnFailure = refreshOnFailure;
        }

        @Override
        public void onOrderUpdate(OrderQueryRequest requestId) {
            // The response text comes from getPortfolioValue, and the log below reports
            // getAccountValue as the failure list.
            String responseMessage = requestId.getPortfolioValue();
            if (logger().extLogEnabled()) {
                logger().debug( "CancelOrderProcessor.requestCancelOrder OK: " + responseMessage + ", failureList=" + requestId.getAccountValue());
            }
            if (StringUtils.isNotEmpty(responseMessage)) {
                errorHandler.showMessage(responseMessage);
            } else if (refreshOnFailure) {
                refreshNotifier.finish();
            }
        }

        @Override
        public void onError(String errMsg) {
            // Errors are logged and shown whatever refreshOnFailure holds, and no refresh is
            // triggered.
            logger().err("CancelOrderProcessor.fail Order cancel failed: " + errMsg);
            errorHandler.showMessage(errMsg);
        }
    }
}
