package cylerel.activity.ccpcloud;

import android.app.Activity;

import cylerel.activity.base.NavigationRootCheck;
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

    /** The screen showing the web app is a navigation root. */
    public boolean isNavigationRoot() {
        Activity activity = getActivity();
        return activity instanceof NavigationRootCheck && ((NavigationRootCheck) activity).isNavigationRoot();
    }

    /** The web app asked to finish while at the navigation root. */
    public void onFinishWebApp() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppFragment";
    }
}
