package cylerel.activity.webdrv.restapiwebapp.am;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/**
 * The subscription of a generic web page (Gen2WebViewActivity): the page of its url data, opened
 * through the plain rest web app url logic. Pages with their own messages extend it.
 */
public class Gen2WebViewSubscription extends RestWebAppBaseSubscription {

    public Gen2WebViewSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData data) {
        super(subscriptionKey, data);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(initData, this);
    }
}
