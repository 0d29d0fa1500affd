/*
 * Shows the carbon offsets web app as a REST web-app fragment with single sign-on, privacy mode
 * and account changes enabled. On creation the fragment is retained across configuration changes,
 * and its subscription is created or reused at once. That subscription carries the URL options and
 * the account selected at that moment. Once the app has loaded, back presses go to the web app
 * instead of closing the screen.
 */
package cylerel.impact.carbonoffsets

import android.os.Bundle
import carbonoffsets.CarbonOffsetsSubscription
import control.Control
import cylerel.activity.base.ActivityStateMode
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppUrlData
import webdrv.WebAppType

class CarbonOffsetsWebAppFragment : RestWebAppFragment<CarbonOffsetsSubscription>() {

    companion object {
        @JvmStatic
        fun getInstance(args: Bundle?): CarbonOffsetsWebAppFragment {
            val fragment = CarbonOffsetsWebAppFragment()
            // The caller's bundle becomes the arguments as given, so a null bundle leaves the
            // fragment without arguments.
            fragment.arguments = args
            return fragment
        }
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun loggerName() = "CarbonOffsetsWebAppFragment"

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        options: WebAppUrlData?
    ): CarbonOffsetsSubscription {
        val subscriptionKey = createSubscriptionKey()
        // This is read only when the subscription is built, so the subscription holds whichever
        // account is selected at that time.
        val selectedAccount = Control.getInstance().selectedAccount
        return CarbonOffsetsSubscription(subscriptionKey, options, selectedAccount)
    }

    override fun privacyModeSupport(): Boolean {
        return true
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Setting retainInstance to true ensures that the instance of this fragment
        // (and consequently the WebView) is retained when the configuration changes.
        this.retainInstance = true
        // The subscription is created (or reused) while the fragment is being created
        getOrCreateSubscription()
    }

    override fun getWebDrivenLayout(): Int  = R.layout.scrolling_web_driven_layout

    override fun supportsAccountChange(): Boolean {
        return true
    }

    override fun closeOnNavMenuClick(): Boolean {
        return true
    }

    override fun backPressActionForLoadedWebApp(): ActivityStateMode {
        // Hands a back press to the loaded web app, which handles it in its own navigation.
        return ActivityStateMode.SEND_ACTION_TO_WEB_APP
    }
}
