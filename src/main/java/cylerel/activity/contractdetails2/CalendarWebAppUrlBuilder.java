/*
 * Builds the calendar web app URL in two steps. The parent section URL logic first composes the
 * base URL from the SSO parameters, and this class then appends the show-buttons key with a true
 * value.
 */
package cylerel.activity.contractdetails2;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.web.WebAppUrlData;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppUtils;

public class CalendarWebAppUrlBuilder extends RestWebAppSectionSubscription.RestWebAppSectionUrlLogic {

    public final CalendarWebAppSection.CalendarWebAppSubscription outerSubscription;

    public CalendarWebAppUrlBuilder(
            CalendarWebAppSection.CalendarWebAppSubscription subscription,
            WebAppUrlData prefillData,
            RestWebAppUrlLogic.UrlLogicParams params
    ) {
        // The parent is an inner class of RestWebAppSectionSubscription, so the qualified super
        // call binds it to the given subscription as its enclosing instance.
        subscription.super(prefillData, params);
        this.outerSubscription = subscription;
    }

    @Override
    public boolean usesExtendedParams() {
        return true;
    }

    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
        StringBuilder sb = super.composeUrl(ssoParams);

        AppUtils.appendParam(sb, CalendarWebAppSection.CalendarWebAppSubscription.getShowButtonsKey(), Boolean.TRUE);

        return sb;
    }

}
