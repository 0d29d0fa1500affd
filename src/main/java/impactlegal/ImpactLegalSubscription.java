package impactlegal;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

/** The impact app's legal pages web app: it opens the url data the screen was started with. */
public class ImpactLegalSubscription extends RestWebAppBaseSubscription {

    public ImpactLegalSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getInitDataOrDefault(), this);
    }

    @Override
    public String loggerName() {
        return "ImpactLegalSubscription";
    }
}
