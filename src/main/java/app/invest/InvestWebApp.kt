/*
 * Hosts a REST-backed web app subscription that uses the standard URL logic. When the web app
 * reports ready without a response sequence id, it posts an "invest" action whose data carries the
 * auth header parameters from initData.
 */
package app.invest

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import org.json.JSONObject

class InvestWebApp(key: BaseSubscription.SubscriptionKey, data:WebAppUrlData?) :
    RestWebAppBaseSubscription(key, data) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestWebAppUrlLogic(initData, this)
    }

    override fun onWebAppReady(tag: String?, responseSeqId: Int?) {
        super.onWebAppReady(tag, responseSeqId)
        // Only a null responseSeqId sends the message, so ready events that carry an id send
        // nothing here.
        if (responseSeqId == null) {
            // send message to WebApp
            JSONObject().also { msg ->
                msg.put("action", "invest")
                // The auth header's parameters are copied into a map, which becomes the message's
                // data object.
                val params = initData?.authHeader()?.parameters?.toMap()
                msg.put("data", JSONObject(params))
                webAppHost()?.sendToWebApp(msg.toString())
            }
        }
    }
}
