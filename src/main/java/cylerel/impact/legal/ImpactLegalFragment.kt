/*
 * Configures a REST web-app fragment for the legal screen: it builds its subscription and answers
 * the base class's questions about web-app type, back-press handling, navigation-root status,
 * logger name and nav-menu closing.
 */
package cylerel.impact.legal

import cylerel.activity.base.ActivityStateMode
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import impactlegal.ImpactLegalSubscription
import webdrv.WebAppType

class ImpactLegalFragment : RestWebAppFragment<ImpactLegalSubscription>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webAppUrlData: WebAppUrlData?): ImpactLegalSubscription {
        // A null URL data falls back to a new WebAppUrlData, so the subscription is never given
        // null.
        return ImpactLegalSubscription(key, webAppUrlData ?: WebAppUrlData())
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun backPressActionForLoadedWebApp(): ActivityStateMode = ActivityStateMode.NATIVE_BACK

    override fun isNavigationRoot(): Boolean = false

    override fun loggerName(): String = "ImpactLegalFragment"

    override fun closeOnNavMenuClick(): Boolean = true

}
