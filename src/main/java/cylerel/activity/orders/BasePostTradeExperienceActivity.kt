/*
 * Base for single-fragment post-trade screens: fullscreen and themed, with canShowNavigationCes
 * and allowSmsToIbKeyAds off, and reusing the fragment when a new intent arrives.
 */
package cylerel.activity.orders

import android.content.Intent
import android.os.Bundle

import cylerel.activity.base.BaseSingleFragmentActivity

abstract class BasePostTradeExperienceActivity<U : BasePostTradeExperienceFragment<*>?> : BaseSingleFragmentActivity<U>() {

    override fun supportsTheming() = true

    override fun canShowNavigationCes() = false

    override fun allowSmsToIbKeyAds() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }


    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)
        // The existing fragment takes the new extras as its arguments, and then its subscription
        // is rebuilt so it works from them.
        val fragment = fragment()

        if (fragment != null) {
            fragment.setArguments(intent.extras)
            fragment.onNewIntent()
            fragment.recreateSubscription()
        }
    }
}
