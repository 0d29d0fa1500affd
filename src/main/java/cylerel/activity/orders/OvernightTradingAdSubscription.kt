/*
 * Subscription behind the overnight trading ad web app. Its url logic allows refresh, caching and
 * scripts. When the url changes, it hides and suppresses the ad on an order edit screen, then
 * refreshes the activity.
 */
package cylerel.activity.orders

import cylerel.activity.base.BaseActivity
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData

class OvernightTradingAdSubscription(key: BaseSubscription.SubscriptionKey, options: WebAppUrlData?): RestWebAppBaseSubscription(key, options) {

    /**
     * Inner class, so it can pass the subscription's initData and the subscription itself to the
     * base logic.
     */
    inner class OvernightUrlLogic: RestWebAppUrlLogic(initData, this@OvernightTradingAdSubscription) {
        override fun allowsRefresh(): Boolean {
            return true
        }

        override fun isCacheEnabled(): Boolean {
            return true
        }

        override fun isScriptEnabled(): Boolean {
            return true
        }
    }

    override fun onUrlChanged(url: String?) {
        runInUiThread {
            // If the activity is non-null but not a BaseActivity, this cast throws.
            val activity = activity() as BaseActivity<*>?
            if (activity != null) {
                if (activity is BaseOrderEditActivity<*, *>) {
                    activity.hideAndSuppressOvernightTradingAd()
                }
                refreshActivity(activity)
            }
        }
    }
    override fun createUrlLogic(): RestWebAppUrlLogic {
        return OvernightUrlLogic()
    }
}
