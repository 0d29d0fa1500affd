/*
 * Shows the markets web app under the shared container's account selector: the container creates a
 * markets fragment as its child and hands it its own arguments, and that fragment creates the
 * markets subscription with the url data.
 */
package cylerel.activity.webdrv.restapiwebapp.markets;

import app.markets.webapp.MarketsWebAppSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import webdrv.WebAppType;

/**
 * The markets screen's container: the account selector over the markets web app
 * (MarketsWebAppSubscription), which gets this container's arguments (the url data).
 */
public class MarketsWebAppContainerFragment extends BaseContainerForWebAppWithAccountSelector<MarketsWebAppContainerFragment.MarketsWebAppFragment> {

    /** The markets web app itself. */
    public static class MarketsWebAppFragment extends RestWebAppFragment<MarketsWebAppSubscription> {
        @Override
        public MarketsWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
            return new MarketsWebAppSubscription(key, initData);
        }

        @Override
        public WebAppType webappType() {
            return WebAppType.RestApi_SSO;
        }

        @Override
        public String loggerName() {
            return "MarketsWebAppFragment";
        }
    }

    @Override
    public MarketsWebAppFragment createChildWebAppFragment() {
        // The base container calls this only while its child container holds no fragment, so a
        // rebuilt view keeps the child already there.
        MarketsWebAppFragment fragment = new MarketsWebAppFragment();
        // This hand-off is what gives the child its url data; a container created without
        // arguments gives the child none.
        fragment.setArguments(getArguments());
        return fragment;
    }

    @Override
    public String loggerName() {
        return "MarketsWebAppContainerFragment";
    }
}
