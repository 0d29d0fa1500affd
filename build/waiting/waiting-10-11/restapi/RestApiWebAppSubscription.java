package restapi;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/**
 * A rest web app opened straight from its url data (user voice and the like): its url logic
 * loads initData's page.
 */
public class RestApiWebAppSubscription extends RestWebAppBaseSubscription {

    public RestApiWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getInitDataOrDefault(), this);
    }

    /** The nav menu button closes the screen unless the web app goes back by itself. */
    public boolean shouldCloseOnNavMenuClick() {
        return urlLogic == null || !urlLogic.supportsBackNavigation();
    }

    @Override
    public String loggerName() {
        return "RestApiWebAppSubscription";
    }
}
