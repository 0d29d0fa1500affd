package cylerel.activity.webdrv.restapiwebapp.tradingview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import contractdetails.ContractDetailsData;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.web.WebAppUrlData;

import tradingview.TradingViewChartWebAppSubscription;

import webdrv.WebAppType;

/**
 * The TradingView chart web app in a chart screen. It shares the screen's native ChartSubscription
 * (set before the web app's subscription is made): the web app's chart requests, orders and record
 * come from it, and it paints into the web app's renderer.
 */
public class TradingViewChartWebAppFragment extends RestWebAppFragment<TradingViewChartWebAppSubscription> {
    public static final String TAG = "TradingViewChartWebAppFragment";

    private ChartSubscription m_chartSubscription;
    private ChartRenderer m_renderer;

    /** Puts the chart web app for the contract into the container, unless it is there already. */
    public static void initFragment(FragmentManager fm, ContractDetailsData cdData, ViewGroup container) {
        if (fm.findFragmentByTag(TAG) != null) {
            return;
        }
        WebAppUrlData urlData = new WebAppUrlData()
                .conidEx(cdData != null && cdData.getConidExchange() != null ? cdData.getConidExchange().asString() : null);
        Bundle args = new Bundle();
        args.putParcelable("cylerel.activity.webapp.url.data", urlData);
        TradingViewChartWebAppFragment fragment = new TradingViewChartWebAppFragment();
        fragment.setArguments(args);
        fm.beginTransaction().add(container.getId(), fragment, TAG).commitNowAllowingStateLoss();
    }

    public void setChartSubscription(ChartSubscription chartSubscription) {
        m_chartSubscription = chartSubscription;
        TradingViewChartWebAppSubscription s = m_subscription;
        if (s != null && chartSubscription != null) {
            s.bindChartActivity(chartSubscription);
        }
    }

    @Override
    public TradingViewChartWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        TradingViewChartWebAppSubscription s = new TradingViewChartWebAppSubscription(key, initData != null ? initData : new WebAppUrlData());
        if (m_chartSubscription != null) {
            s.bindChartActivity(m_chartSubscription);
        }
        return s;
    }

    /** What the shared chart subscription paints into while the web app shows the chart. */
    public ChartRenderer getChartPaintCallback() {
        if (m_renderer == null) {
            TradingViewChartWebAppSubscription s = getOrCreateSubscription();
            if (s != null) {
                m_renderer = s.createChartRenderer();
            }
        }
        return m_renderer;
    }

    /** The screen closes for good: the web app's data stops. */
    public void onFinishing() {
        TradingViewChartWebAppSubscription s = m_subscription;
        if (s != null) {
            s.unsubscribeIfSubscribed();
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
