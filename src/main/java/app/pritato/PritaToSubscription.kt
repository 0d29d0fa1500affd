/*
 * A REST web app subscription of type TRADE_WORLDWIDE. Finishing depends on whether its fragment
 * is the navigation root. Messages whose action isUrlHandled accepts are dropped, and the rest go
 * to the base handler.
 */
package app.pritato

import cylerel.activity.base.BaseActivity
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic
import cylerel.activity.webdrv.restapiwebapp.pritato.PritaToFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import org.json.JSONObject
import webdrv.RestWebAppType

class PritaToSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: WebAppUrlData?) :
    RestWebAppBaseSubscription(key, webAppInitData) {

    override fun createUrlLogic(): PritaToUrlLogic = PritaToUrlLogic()

    override fun finishWebApp(activity: BaseActivity<*>) {
        // only handled when the current fragment is the trade worldwide one
        (fragmentProvider() as? PritaToFragment)?.also { fragment ->
            if (!fragment.isNavigationRoot) {
                super.finishWebApp(activity)
            } else {
                fragment.onFinishWebApp()
            }
        }
    }

    inner class PritaToUrlLogic : RestWebAppTypedUrlLogic(this@PritaToSubscription, RestWebAppType.TRADE_WORLDWIDE) {
    }

    /**
     * Here the action may be null and is passed to isUrlHandled as is.
     */
    override fun processWebAppMessage(rawMessage: JSONObject, action: String?): String? = when (isUrlHandled(action)) {
        true -> null
        else -> super.processWebAppMessage(rawMessage, action)
    }
}
