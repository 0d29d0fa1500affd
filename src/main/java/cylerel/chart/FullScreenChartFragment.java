/*
 * Keeps the state of a full-screen chart and hands it to whichever FullScreenChartActivity is
 * bound. The constructor builds a FullScreenChartSubscription presenter and gives it a quote
 * subscription. createDelegateFromParams builds the ChartSubscription, reusing the chart model,
 * orders and view state of a contract-details chart for the same conid when one is registered.
 * Binding attaches the presenter listener after the base bind, and unbinding detaches it first.
 * onResume and onPause subscribe and unsubscribe the presenter. TvOffConfirmation routes the
 * answers of one dialog back to the bound activity, and ChartParams is the key that carries conid,
 * mode and section id.
 */
package cylerel.chart;

import android.app.Activity;
import android.os.Bundle;

import contractdetails.ContractDetailsChartSubscription;
import contractdetails.ContractDetailsData;

import orderlist.OrderHolder;

import control.Record;

import cylerel.activity.contractdetails2.ContractDetailsSubscription2;
import cylerel.activity.contractdetails4.ContractDetailsActivity4;
import cylerel.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.chart.ChartView;
import cylerel.shared.chart.FullScreenChartSubscription;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartSubscriptionOwner;
import app.broker.OrderCancelConfirmation;
import cylerel.shared.web.WebAppOptions;

import app.login.AccountSubscriptionKeys;

import subscription.OrderSubscription;

import utils.LogUtils;

import strings.ResourceStrings;

public class FullScreenChartFragment extends LifecycleDelegatingActivity implements ChartSubscriptionOwner {

    /**
     * Holds the quote subscription: setSubscription and getSubscription only forward to it, and
     * onResume and onPause drive its subscribe and unsubscribe.
     */
    public final FullScreenChartSubscription chartPresenter;
    /**
     * Read once from the key in the constructor; createDelegate uses it to choose between
     * tradingView and chartTrader mode.
     */
    public final boolean tradingView;
    /**
     * Assigned only in createDelegateFromParams. getChartSubscription returns it and
     * attachActivity reads its orders, so a bind before that method has run finds it null.
     * createDelegate builds a ChartSubscription without storing it here.
     */
    public ChartSubscription subscription;
    public final TvOffConfirmation tvOffConfirmation = new TvOffConfirmation();

    public FullScreenChartFragment(Record r, ChartParams subscriptionKey) {
        super(subscriptionKey);
        // super must come first, so the mode flag is read from the key after the base class has
        // taken it.
        tradingView = ChartParams.isTradingView(subscriptionKey);
        chartPresenter = new FullScreenChartSubscription(this, r);
        // the contract's quote, and what the TradingView chart's symbol data reads (its underlying symbol, kind, currency, listing)
        setSubscription(new OrderSubscription(null, new fields.FieldSet(ContractDetailsData.FIELDS, new fields.FieldSet(fields.FieldIds.UNDERLYING,
                fields.FieldIds.SEC_TYPE, fields.FieldIds.CURRENCY, fields.FieldIds.LISTING_EXCHANGE, fields.FieldIds.COMPANY_NAME))));
        // Registration happens here and again on every onResume.
        AccountSubscriptionKeys.registerSubscription(this);
    }

    @Override
    public void setSubscription(OrderSubscription subscription) {
        chartPresenter.setSubscription(subscription);
    }

    @Override
    public OrderSubscription getSubscription() {
        return chartPresenter.getSubscription();
    }

    @Override
    public LifecycleDelegatingActivity getBaseActivity() {
        return this;
    }

    /**
     * Binding goes through attachActivity, which binds the base class first and only then attaches
     * the presenter listener. The cast fails for any activity that is not a
     * FullScreenChartActivity.
     */
    @Override
    public void onActivityBound(Activity activity) {
        attachActivity((FullScreenChartActivity)activity);
    }

    /**
     * Unbinding goes through detachActivity, which removes the presenter listener before the base
     * class unbinds, in the reverse order of binding.
     */
    @Override
    public void onActivityUnbound(Activity activity) {
        detachActivity((FullScreenChartActivity)activity);
    }

    @Override
    public void onResume() {
        // Registration comes before super.onResume, and the presenter subscribes last, once the
        // base class has resumed.
        AccountSubscriptionKeys.registerSubscription(this);
        super.onResume();
        chartPresenter.subscribe();
    }

    @Override
    public void onPause() {
        // Mirror of onResume: the presenter unsubscribes before the base class pauses.
        chartPresenter.unsubscribe();
        super.onPause();
    }

    @Override
    public ChartSubscription getChartSubscription() {
        return subscription;
    }

    @Override
    public SubscriptionHandler createDelegate() {
        return new ChartSubscription(this, true, tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
    }

    @Override
    public SubscriptionHandler createDelegateFromParams(SubscriptionKey subscriptionKey) {
        ChartModel embeddedChart = null;
        OrderHolder orders = null;
        Bundle state = null;
        // A key of any other type makes this cast throw ClassCastException.
        ChartParams params = (ChartParams) subscriptionKey;
        // take over chart, orders and view state from contract details, if conid is present
        int conid = ChartParams.getConid(params);
        // -1 means no conid: no lookup is made and a fresh model is built below.
        if (conid != -1) {
            ChartSubscription existingSubscription = ContractDetailsSubscription2.findById(conid);
            if (existingSubscription == null) {
                // try the chart section subscription of ContractDetailsActivity4
                String activityName = ContractDetailsActivity4.class.getName();
                SubscriptionKey activityKey = new SubscriptionKey(activityName, conid);
                String fragmentName = ContractDetails4ChartSectionFragment.class.getName();
                String sectionId = ChartParams.getSectionId(params);
                // Example: sectionId "top" gives the section fragment's class name followed by
                // "_top"; a null sectionId gives "_null" by string concatenation.
                fragmentName += "_" + sectionId;
                SubscriptionKey fragmentKey = new SubscriptionKey(fragmentName, activityKey, conid);
                // A subscription of another type registered under this key makes the cast throw.
                ContractDetailsChartSubscription fragment = (ContractDetailsChartSubscription) AccountSubscriptionKeys.findSubscription(fragmentKey);
                if (fragment != null) {
                    existingSubscription = fragment.getChartSubscription();
                }
            }
            if (existingSubscription != null) {
                // In tradingView mode the existing chart model is not reused and a new tradingView
                // model is built below, but orders and view state are still carried over.
                if (!ChartParams.isTradingView(params)) {
                    embeddedChart = existingSubscription.getChartView();
                }
                orders = existingSubscription.getOrders();
                state = existingSubscription.getViewState();
            }
        }

        // Reached with no conid, with no existing subscription found, or in tradingView mode.
        if (embeddedChart == null) {
            embeddedChart = new ChartModel(ChartParams.isTradingView(params) ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
        }
        // The new subscription is stored in the field before orders and state are attached, and
        // the same object is returned to the caller.
        subscription = new ChartSubscription(this, true, embeddedChart);
        if (orders != null) {
            subscription.attachOrdersModel(orders);
        }
        if (state != null) {
            subscription.setViewState(state);
        }

        return subscription;
    }

    public void detachActivity(FullScreenChartActivity activity) {
        chartPresenter.detachListener(activity);
        super.onActivityUnbound(activity);
    }

    public void attachActivity(FullScreenChartActivity activity) {
        super.onActivityBound(activity);
        chartPresenter.attachListener(activity);
        // give the orders model a cancel confirmation bound to the current activity
        OrderHolder orders = subscription.getOrders();
        if (orders != null) {
            orders.setCancelConfirmation(activity());
        }
    }

    /**
     * Every call reuses the single tvOffConfirmation instance.
     */
    public void showTvOffConfirmation() {
        tvOffConfirmation.showConfirmation();
    }

    /**
     * Dialog state shown with the TV_CHART_OFF_CONFIRM text. onPositiveAction and onNeutralAction
     * both call onTvOffCancelled, and only onNegativeAction calls onTvOffConfirmed. Each one casts
     * activity() to FullScreenChartActivity and, when it is null, only logs.
     */
    public final class TvOffConfirmation extends StatefulSubscriptionActivity.ButtonsDialogState {

        private TvOffConfirmation() {
            super(R.string.I_AM_SURE, R.string.GO_BACK, Integer.MAX_VALUE);
        }

        @Override
        public void onPositiveAction() {
            LogUtils.logInfo("ConfirmTvOff cancelled");
            FullScreenChartActivity activity = (FullScreenChartActivity)FullScreenChartFragment.this.activity();
            if (activity != null) {
                activity.onTvOffCancelled();
            }
        }

        @Override
        public void onNeutralAction() {
            LogUtils.logInfo("ConfirmTvOff discarded");
            FullScreenChartActivity activity = (FullScreenChartActivity)FullScreenChartFragment.this.activity();
            if (activity != null) {
                activity.onTvOffCancelled();
            }
        }

        @Override
        public void onNegativeAction() {
            LogUtils.logInfo("ConfirmTvOff confirmed");
            FullScreenChartActivity activity = (FullScreenChartActivity)FullScreenChartFragment.this.activity();
            if (activity != null) {
                activity.onTvOffConfirmed();
            }
        }

        public void showConfirmation() {
            showDefault(ResourceStrings.getString(R.string.TV_CHART_OFF_CONFIRM));
        }
    }

    /**
     * Subscription key for this screen: conid (-1 for none), the tradingView flag, and the section
     * id of the contract-details chart section to take over. The static getters only read the
     * fields.
     */
    public static final class ChartParams extends SubscriptionKey {

        public final int conid;
        public final boolean tradingView;
        public final String sectionId;

        public ChartParams(SubscriptionKey parent, int conid, boolean tradingView, String sectionId) {
            super(parent);
            this.conid = conid;
            this.tradingView = tradingView;
            this.sectionId = sectionId;
        }
        public static String getSectionId(ChartParams k) {
            return k.sectionId;
        }
        public static boolean isTradingView(ChartParams k) {
            return k.tradingView;
        }
        public static int getConid(ChartParams k) {
            return k.conid;
        }
    }
}
