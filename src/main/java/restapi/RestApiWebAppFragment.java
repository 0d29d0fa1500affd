package restapi;

import android.os.Bundle;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;
import webdrv.WebAppType;

/**
 * A rest web app screen part: the web app of the url data in its arguments, or of the web app type
 * named there (WEB_APP_TYPE; else defaultWebAppType()).
 */
public class RestApiWebAppFragment extends RestWebAppFragment<RestApiWebAppSubscription> {

    /** Argument: the RestWebAppType name of the web app. */
    public static final String WEB_APP_TYPE = "cylerel.activity.webapp.type";

    public static RestApiWebAppFragment create(Bundle args) {
        RestApiWebAppFragment fragment = new RestApiWebAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The web app shown when the arguments name none. */
    public RestWebAppType defaultWebAppType() {
        return null;
    }

    public RestWebAppType webAppType() {
        Bundle args = getArguments();
        String name = args != null ? args.getString(WEB_APP_TYPE) : null;
        return name != null ? RestWebAppType.valueOf(name) : defaultWebAppType();
    }

    @Override
    public RestApiWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData initData) {
        RestWebAppType type = webAppType();
        if (initData == null && type == null) {
            throw new IllegalArgumentException("no web app data");
        }
        return new RestApiWebAppSubscription(subscriptionKey, initData != null ? initData : new WebAppUrlData(), type);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
