package cylerel.activity.performancedetails;

import android.os.Bundle;

import app.contract.ConidExchange;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import performance.PerformanceDetailsSubscription;
import webdrv.WebAppType;

/**
 * The performance details web app inside the order ticket (PerformanceDetailsHeader's container),
 * opened for the ticket's contract.
 */
public class PerformanceDetailsWebAppFragment extends RestWebAppFragment<PerformanceDetailsSubscription> {

    /** The fragment for the contract; relativeUrl (may be null) is the web app page to open. */
    public static PerformanceDetailsWebAppFragment create(ConidExchange conidEx, String relativeUrl) {
        WebAppUrlData urlData = new WebAppUrlData().relativeUrl(relativeUrl)
                .conidEx(conidEx != null ? conidEx.asString() : null);
        Bundle args = new Bundle();
        args.putParcelable("cylerel.activity.webapp.url.data", urlData);
        PerformanceDetailsWebAppFragment fragment = new PerformanceDetailsWebAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public PerformanceDetailsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscKey, WebAppUrlData initData) {
        if (initData == null) {
            throw new IllegalArgumentException("initData is null");
        }
        return new PerformanceDetailsSubscription(subscKey, initData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
