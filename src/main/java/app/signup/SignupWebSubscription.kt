/*
 * Signup web view subscription that stays open, builds its URL logic from initData, and forwards
 * each web message with its type and the current activity to SignupLogic's handler, always
 * replying null.
 */
package app.signup

import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic as RestWebAppUrlLogicImpl
import cylerel.activity.webdrv.restapiwebapp.am.Gen2WebViewSubscription
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import org.json.JSONObject

class SignupWebSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, data: WebAppUrlData) :
    Gen2WebViewSubscription(subscriptionKey, data) {
    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestWebAppUrlLogicImpl(initData, this)
    }

    override fun onWebMessage(msg: JSONObject, type: String?): String? {
        SignupLogic.handler.handleMessage(msg, type, activity())
        return null
    }

    override fun keepOpen(): Boolean {
        return true
    }
}
