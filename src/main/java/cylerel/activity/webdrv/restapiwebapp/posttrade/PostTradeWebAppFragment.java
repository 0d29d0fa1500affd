package cylerel.activity.webdrv.restapiwebapp.posttrade;

import android.os.Bundle;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppSubscription;

import webdrv.WebAppType;

/**
 * The post-trade web app shown on the order status screen (when the POST_TRADE_WEB_APP flag is on),
 * opened with the order's parameters (conid, order id).
 */
public class PostTradeWebAppFragment extends RestWebAppFragment<RestApiWebAppSubscription> {

    /** The fragment's arguments: the web app url data with the order's parameters as its query. */
    public static Bundle createBundle(CharSequence params) {
        WebAppUrlData urlData = new WebAppUrlData().relativeUrl(params != null ? params.toString() : null).setFullscreen(true);
        Bundle args = new Bundle();
        args.putParcelable("cylerel.activity.webapp.url.data", urlData);
        return args;
    }

    @Override
    public RestApiWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscKey, WebAppUrlData initData) {
        if (initData == null) {
            throw new IllegalArgumentException("initData is null");
        }
        return new RestApiWebAppSubscription(subscKey, initData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
