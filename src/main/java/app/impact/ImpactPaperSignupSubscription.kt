/*
 * Web app subscription that stays open and passes each incoming web message, with the current
 * activity, to SignupLogic's handler; startSignup opens the signup URL as a tracked link.
 */
package app.impact

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import org.json.JSONObject
import app.signup.SignupLogic
import control.UrlProvider
import cylerel.shared.util.TrackingUtil

class ImpactPaperSignupSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, data: WebAppUrlData) :
RestWebAppBaseSubscription(subscriptionKey, data) {
override fun keepOpen(): Boolean {
    return true
}

override fun createUrlLogic(): RestWebAppUrlLogic {
    return RestWebAppUrlLogic(initData, this)
}

/**
 * The body is passed as the message type, so only a body of "open_login" triggers an action; the
 * reply is always null.
 */
override fun onWebMessage(jsonObject: JSONObject, body: String?): String? {
    SignupLogic.handler.handleMessage(jsonObject, body, activity())
    return null
}

fun startSignup() {
    openSignupWebApp()
}

fun openSignupWebApp() {
    run {
        TrackingUtil.openLink(
            UrlProvider.getUrl("ImpactPaperSignup"),
            "Sign up WebApp"
        )
    }
}
}
