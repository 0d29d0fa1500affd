/*
 * Shows a contract's chart in price-select mode and, when the record supports orders, overlays
 * that contract's live orders on it. The constructor hands the record to the chart delegate
 * returned by getChartSubscription and attaches an order holder to it. createDelegateFromParams
 * builds that delegate and copies the view state of an existing chart subscription for the same
 * contract id, if one is found. Subscribing starts the live orders before the base subscribe, and
 * unsubscribing stops them after the base unsubscribe. Binding an activity or fragment resets the
 * order state, and setAccount restarts the live orders when the account changes.
 */
package cylerel.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import app.orders.AccountLiveOrdersLogic;

import control.Control;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.contractdetails2.ContractDetailsSubscription2;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartView;

import orderlist.OrderHolder;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class ChartPriceSelectSubscription extends LifecycleDelegatingActivity {

    public Account account;

    /**
     * Static and shared by every instance; each order holder receives its own ArrayList copy of
     * it, made when that holder is constructed.
     */
    public static final List liveOrders = new ArrayList();
    /**
     * Null when ChartModel.supportsOrders rejects the record, which is why every helper below
     * checks it before use.
     */
    public final OrderHolder liveOrdersModel;
    /**
     * Only read and written through the accessors below.
     */
    public boolean priceSelectEnabled;

    public ChartPriceSelectSubscription(Record rec, BaseSubscription.SubscriptionKey key) {
        super(key);
        ChartSubscription sub = getChartSubscription();
        sub.setRecord(rec.getConidEx(), rec);
        if (ChartModel.supportsOrders(rec)) {
            liveOrdersModel = new OrderHolder(rec.getConidEx(), new ArrayList(liveOrders)) {
                @Override
                public String getModelName() {
                    return "ChartPriceSelectSubscription.ContractLiveOrdersTableModel";
                }

                @Override
                public long getDefaultId() {
                    // The id is the base default id with the 0x1800000 bits set on top of it.
                    return super.getDefaultId() | 0x1800000L;
                }

                @Override
                public String getEmptyMessage() {
                    return "ps";
                }
            };
            ((AccountLiveOrdersLogic)liveOrdersModel.getLogic()).setRefreshEnabled(false);
            sub.attachOrdersModel(liveOrdersModel);
        } else {
            liveOrdersModel = null;
        }
    }

    private void stopLiveUpdates() {
        // Stops only a loaded model, so calling this twice, or before any start, does nothing.
        if (liveOrdersModel != null && liveOrdersModel.isLoaded()) {
            liveOrdersModel.onStop();
        }
    }

    private void refreshOrders() {
        if (liveOrdersModel != null) {
            liveOrdersModel.resetState();
        }
    }

    private void startLiveUpdates() {
        if (liveOrdersModel != null && !liveOrdersModel.isLoaded()) {
            // Falls back to the account currently selected in Control when none has been set yet.
            if (account == null) {
                account = Control.getInstance().getSelectedAccount();
            }
            // Only reached while the model is not loaded, so an already running model keeps its
            // account.
            liveOrdersModel.setAccount(account);
        }
    }

    @Override
    public void onActivityBound(Activity a) {
        attachActivity((BaseActivity) a);
    }

    @Override
    public void onFragmentBound(ActivityFeatures h) {
        super.onFragmentBound(h);
        refreshOrders();
    }

    @Override
    public void onSubscribe() {
        // Live orders are started before the base subscribe; onUnsubscribe reverses this by
        // stopping them after the base unsubscribe.
        startLiveUpdates();
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        stopLiveUpdates();
    }

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription)super.getDelegate();
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return null;
    }

    @Override
    public SubscriptionHandler createDelegateFromParams(BaseSubscription.SubscriptionKey subscriptionKey) {
        // The key must be a ContractIdArgs; any other key type fails here with a
        // ClassCastException.
        int contractId = ContractIdArgs.getContractId((ContractIdArgs)subscriptionKey);
        Bundle viewState = null;

        // A contract id of -1 skips the lookup, so the new chart starts without copied view state.
        if (contractId != -1) {
            ChartSubscription existingSubscription = ContractDetailsSubscription2.findById(contractId);
            if (existingSubscription != null) {
                viewState = existingSubscription.getViewState();
            }
        }
        ChartSubscription subscription = new ChartSubscription(this, true, ChartView.Mode.priceSelect);
        if (viewState != null)
            subscription.setViewState(viewState);
        return subscription;
    }

    public void attachActivity(BaseActivity activity) {
        // Calls the base binding directly because this class's onActivityBound override routes
        // here, and then resets the order state for the new activity.
        super.onActivityBound(activity);
        refreshOrders();
    }

    public void setAccount(Account a) {
        // An unchanged account does nothing. For example, going from account A to B stops a loaded
        // model, stores B and then starts the model with B.
        if (!StringUtils.areEqual(account, a)) {
            stopLiveUpdates();
            account = a;
            startLiveUpdates();
        }
    }

    public boolean getPriceSelectEnabled() {
        return priceSelectEnabled;
    }

    public void setPriceSelectEnabled(boolean priceSelectEnabled) {
        this.priceSelectEnabled = priceSelectEnabled;
    }

    /**
     * Subscription key that also carries the contract id read by createDelegateFromParams.
     */
    public static final class ContractIdArgs extends BaseSubscription.SubscriptionKey {
        public final int contractId;

        public ContractIdArgs(BaseSubscription.SubscriptionKey key, int contractId) {
            super(key);

            this.contractId = contractId;
        }

        public static int getContractId(ContractIdArgs args) {
            return args.contractId;
        }
    }
}
