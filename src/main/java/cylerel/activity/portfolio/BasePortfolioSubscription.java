/*
 * Binds a portfolio table to the subscription lifecycle and keeps an options-menu progress state
 * for it. On subscribe the table is told first, then the options state is refreshed, currencies
 * are requested, and the superclass runs last. On unsubscribe the superclass runs first, then the
 * table is told and the web fragment reference is dropped. When a fragment is bound or unbound,
 * its table is bound or unbound before the superclass sees the change. Contract details can open
 * only when the current activity is a FragmentActivity.
 */
package cylerel.activity.portfolio;

import app.login.AccountSubscriptionKeys;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.contract.ContractDetailsNavigator;

import currencies.AvailableCurrenciesDataManager;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import java.util.List;

import portfolio.PortfolioPosition;

public abstract class BasePortfolioSubscription extends LifecycleDelegatingActivity
        implements PortfolioHost {
    @Override
    public ExpandedRowSubscription getSubscription2() {
        // The cast requires the delegate to be an ExpandedRowSubscription; any other delegate type
        // throws ClassCastException here.
        return (ExpandedRowSubscription) getDelegate();
    }

    /**
     * The table that receives onSubscribed and onUnsubscribed calls; those calls do not check for
     * null, so it must be set before the subscription starts.
     */
    public PortfolioTableBase portfolioHost;
    /**
     * Set from outside through setWebFragment and cleared on every unsubscribe.
     */
    public PortfolioWebFragment webFragment;

    @Override
    public void resubscribe() {
        ActivityFeatures fragment = getBoundFragment();
        // Both checks only call ignoreSubscribeRequest; super.resubscribe still runs on every
        // path, including a missing fragment or a fragment without a usable activity.
        if (fragment == null) {
            getLogger()
                    .log(
                            "BasePortfolioFragmentSubscription.resubscribe:"
                                    + " ignoreSubscribeRequest since no bound fragment",
                            true);
            ignoreSubscribeRequest();
        } else {
            Activity activity = fragment.getActivityIfSafe();
            if (activity == null) {
                getLogger()
                        .log(
                                "BasePortfolioFragmentSubscription.resubscribe:"
                                        + " ignoreSubscribeRequest since fragment is not active",
                                true);
                ignoreSubscribeRequest();
            }
        }
        super.resubscribe();
    }

    /**
     * Handed to the table adapter through getOptionsMenu, which updates its message and shows it
     * for slow sorts.
     */
    public final StatefulSubscriptionActivity.ProgressState optionsMenu;

    public BasePortfolioSubscription(
            PortfolioTableBase portfolioHost, BaseSubscription.SubscriptionKey key) {
        super(key);
        optionsMenu =
                new StatefulSubscriptionActivity.ProgressState(
                        true,
                        () -> {
                            Activity activity = activity();
                            if (activity != null) {
                                activity.finish();
                            }
                        });
        AccountSubscriptionKeys.register(this);
        this.portfolioHost = portfolioHost;
    }

    @Override
    public StatefulSubscriptionActivity.ProgressState getOptionsMenu() {
        return optionsMenu;
    }

    @Override
    public void refreshOptions() {
        // Called after both subscribe and unsubscribe, so the options state is pushed again after
        // each lifecycle change.
        updateState(optionsMenu);
    }

    @Override
    public void onSubscribe() {
        portfolioHost.onSubscribed();
        refreshOptions();
        getLogger().log(".onSubscribe", true);
        // The currency request starts only after the table has been notified and the options state
        // refreshed; super.onSubscribe runs after the request is issued.
        AvailableCurrenciesDataManager.INSTANCE.requestCurrencies(
                new AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                    @Override
                    public void onError(String message) {}

                    @Override
                    public void onResult(Object result) {
                        onCurrenciesLoaded((List) result);
                    }

                    public void onCurrenciesLoaded(List list) {}
                });
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        portfolioHost.onUnsubscribed();
        webFragment = null;
        refreshOptions();
        getLogger().log(".onUnsubscribe", true);
    }

    @Override
    public void onActivityBound(Activity activity) {}

    @Override
    public void onActivityUnbound(Activity activity) {}

    @Override
    public void onFragmentBound(final ActivityFeatures fragment) {
        // Every bound fragment must be a BasePortfolioFragment or the cast throws; the table is
        // bound before super.onFragmentBound runs.
        BasePortfolioFragment bpf = (BasePortfolioFragment) fragment;
        bpf.bindTable();
        super.onFragmentBound(fragment);
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        // The table is unbound before the superclass handles the unbind, the mirror of
        // onFragmentBound.
        BasePortfolioFragment bpf = (BasePortfolioFragment) fragment;
        bpf.unbindTable();
        super.onFragmentUnbound(fragment);
    }

    public PortfolioTableBase getPortfolioHost() {
        return portfolioHost;
    }

    public void setPortfolioHost(PortfolioTableBase portfolioHost) {
        this.portfolioHost = portfolioHost;
    }

    public PortfolioWebFragment getWebFragment() {
        return webFragment;
    }

    public void setWebFragment(PortfolioWebFragment webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public void onFragmentDestroyed(ActivityFeatures fragment) {
        // A destroyed fragment also sends onUnsubscribed to the table, so the table can get it
        // both here and from onUnsubscribe.
        portfolioHost.onUnsubscribed();
        super.onFragmentDestroyed(fragment);
    }

    public void openContractDetails(PortfolioPosition position, Runnable beforeOpen) {
        Activity activity = activity();
        // A null activity also fails this check and is logged as "Activity: null".
        if (activity instanceof FragmentActivity) {
            new ContractDetailsNavigator()
                    .openForPortfolio(
                            new StatefulSubscriptionActivity.RunnableDialogState(),
                            (FragmentActivity) activity,
                            position,
                            beforeOpen);
        } else {
            getLogger().err(
                            ".openContractDetails can't open contract details. Activity is not"
                                + " instance of FragmentActivity. Activity: "
                                    + activity);
        }
    }
}
