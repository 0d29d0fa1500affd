package restapi;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;

/**
 * A rest web app opened straight from its url data (user voice and the like): its url logic
 * loads initData's page. With a web app type (and no url of its own) the landing page is the
 * type's link, resolved by the links manager, with initData's values (conid, account, params)
 * merged in.
 */
public class RestApiWebAppSubscription extends RestWebAppBaseSubscription {

    private final RestWebAppType m_webAppType;

    public RestApiWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        this(key, initData, null);
    }

    public RestApiWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData, RestWebAppType webAppType) {
        super(key, initData);
        m_webAppType = webAppType;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        final WebAppUrlData data = getInitDataOrDefault();
        if (m_webAppType != null && (data.url() == null || data.url().isEmpty())) {
            return new RestWebAppTypedUrlLogic(this, m_webAppType) {
                @Override
                public WebAppUrlData prepareInitData(WebAppUrlData linkData) {
                    return linkData.merge(data);
                }

                @Override
                public boolean usesExtendedParams() {
                    // the tax optimizer's page is for the contract (conid) it was opened with
                    return m_webAppType == RestWebAppType.TAX_OPTIMIZER;
                }
            };
        }
        return new RestWebAppUrlLogic(data, this);
    }

    public RestWebAppType webAppType() {
        return m_webAppType;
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
