/*
 * Sets up the contact-us REST web app subscription, which supplies URL logic of type CONTACT_US.
 * That logic disables back navigation and adds three parameters after the base ones.
 */
package contactus;

import account.Account;

import control.Control;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppInitDataLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppUtils;

import webdrv.RestWebAppType;

/**
 * Contact us web app; its URL carries the app context, the app type and whether the account is a master account.
 */
public class ContactUsWebApp extends RestWebAppBaseSubscription {

    public ContactUsWebApp(BaseSubscription.SubscriptionKey key, WebAppUrlData webAppUrlData) {
        super(key, webAppUrlData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContactUsUrlLogic(this);
    }

    public static class ContactUsUrlLogic extends RestWebAppInitDataLogic {

        public ContactUsUrlLogic(RestWebAppUrlLogic.UrlLogicParams urlLogicParams) {
            super(urlLogicParams, RestWebAppType.CONTACT_US, null);
        }

        @Override
        public boolean isBackEnabled() {
            // Back navigation is turned off inside this web app.
            return false;
        }

        @Override
        public StringBuilder appendParams(RestWebAppSsoParamsMgr.SsoParams params) throws RestWebAppUrlLogic.URLComposeException {
            // The base parameters come first. Then three are appended in order: context is APP or
            // OPENWEB, ibkrType is LITE or PRO, and isMaster is 1 or 0.
            StringBuilder builder = super.appendParams(params);

            AppUtils.appendParam(
                    builder,
                    "context",
                    Control.getInstance().pinRequired().isAppContext() ? "APP" : "OPENWEB");
            AppUtils.appendParam(
                    builder,
                    "ibkrType",
                    Control.getInstance().pinRequired().isLite() ? "LITE" : "PRO");
            // A missing account sends isMaster as "0", the same as a non-master account.
            Account account = getAccount();
            AppUtils.appendParam(
                    builder,
                    "isMaster",
                    account != null && account.isMaster() ? "1" : "0"
            );
            
            return builder;
        }
    }
}
