package cylerel.activity.webdrv.restapiwebapp.pritato;

import app.pritato.PritaToSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import webdrv.WebAppType;

/**
 * The trade worldwide web app (PritaToSubscription). When it finishes at the navigation root it
 * goes back as the screen's back press does; elsewhere the subscription finishes the screen.
 */
public class PritaToFragment extends RestWebAppFragment<PritaToSubscription> {

    @Override
    public PritaToSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        return new PritaToSubscription(key, initData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String loggerName() {
        return "PritaToFragment";
    }
}
