/*
 * Supplies the RestWebAppFragment base used by the promotion bottom sheet with a
 * RestApiWebAppSubscription built from the key and URL data, a fixed logger name and the
 * RestApi_READYMSG web-app type.
 */
package cylerel.activity.promotion

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import webdrv.WebAppType

class PromotionWebAppFragment : RestWebAppFragment<restapi.RestApiWebAppSubscription>() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, urlData: WebAppUrlData?): restapi.RestApiWebAppSubscription {
        return restapi.RestApiWebAppSubscription(key, urlData)
    }

    override fun loggerName(): String = "PromotionWebAppFragment"

    override fun webappType(): WebAppType = WebAppType.RestApi_READYMSG
}
