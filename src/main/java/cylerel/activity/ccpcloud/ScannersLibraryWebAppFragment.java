package cylerel.activity.ccpcloud;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.shared.activity.base.BaseSubscription;

import webdrv.WebAppType;

/**
 * The scanner library web app. Finishing at the navigation root goes back as the screen's back
 * press does; elsewhere the subscription finishes the screen.
 */
public class ScannersLibraryWebAppFragment extends WebDrivenFragment<ScannersLibraryWebAppSubscription> {

    @Override
    public ScannersLibraryWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ScannersLibraryWebAppSubscription(key);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppFragment";
    }
}
