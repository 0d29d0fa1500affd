/*
 * Shows the overnight trading ad as a REST SSO web app section. newInstance wraps the url into
 * WebAppOptions in the arguments. A new OvernightTradingAdSubscription receives the url data
 * passed over by the base fragment. The section layout is inflated, and its web view is shown
 * without scroll bars.
 */
package cylerel.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.web.WebAppOptions
import cylerel.shared.web.WebAppUrlData

import webdrv.WebAppType

class OvernightTradingAdFragment : RestWebAppFragment<OvernightTradingAdSubscription>() {
    companion object {
        @JvmStatic
        val TAG = "OvernightTradingAdFragmentTag"

        @JvmStatic
        fun newInstance(url: String): OvernightTradingAdFragment {
            val fragment = OvernightTradingAdFragment()
            val args = Bundle()
            val options = WebAppOptions()
            options.setUrl(url)
            // The url is stored as a Parcelable WebAppOptions under this key, so it is kept with
            // the arguments when the fragment is re-created.
            args.putParcelable("cylerel.activity.webapp.url.data", options)
            fragment.arguments = args
            return fragment
        }
    }

    override fun loggerName(): String {
        return "OvernightTradingAdFragment"
    }

    override fun webappType(): WebAppType {
        // Selects the REST SSO type of web app for this section.
        return WebAppType.RestApi_SSO
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_section
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, data: WebAppUrlData?): OvernightTradingAdSubscription {
        return OvernightTradingAdSubscription(key, data)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // webView() may be null, in which case the scroll bar settings are skipped.
        webView()?.let {
            it.isHorizontalScrollBarEnabled = false
            it.isVerticalScrollBarEnabled = false
        }
        return view
    }
}
