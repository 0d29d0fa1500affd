/*
 * Requests the account menu links for an attached LinksFragment through the helper, passing
 * linksType in a bundle, and uses linksSent so each subscription run sends the request only once.
 * The request goes out on subscription start if a LinksFragment is already attached, or when one
 * attaches while the subscription is running. Stopping clears the flag, so the next start asks
 * again.
 */
package cylerel.activity.navmenu.accountmenu

import android.app.Activity

import androidx.core.os.bundleOf

import cylerel.activity.base.ActivityFeatures
import cylerel.activity.navmenu.NavMenuLinksHelper
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.links.LinksFragment

class AccountMenuLinksSubscription(key: BaseSubscription.SubscriptionKey, val helper: NavMenuLinksHelper, private val linksType: String) : BaseSubscription(key, true) {
    /**
     * True once a request has gone to the current fragment in this run; within this class it is
     * cleared only in onSubscriptionStop.
     */
    var linksSent = false

    override fun onActivityAttached(activity: Activity?) {
    }

    override fun onFragmentDetached(fragment: ActivityFeatures) {
        helper.detach()
        super.onFragmentDetached(fragment)
    }

    fun sendLinksToFragment() {
        if (linksSent) return

        val linksFragment = fragment()

        if (linksFragment is LinksFragment) {
            helper.requestLinks(linksFragment, bundleOf("cylerel.activity.links.linksType" to linksType))
            linksSent = true
        }
    }

    override fun onActivityDetached(activity: Activity?) {
    }

    override fun onFragmentAttached(fragment: ActivityFeatures) {
        super.onFragmentAttached(fragment)
        if (fragment is LinksFragment) {
            helper.attach(fragment)

            if (isSubscribed() && !linksSent) {
                helper.requestLinks(fragment, bundleOf("cylerel.activity.links.linksType" to linksType))
                linksSent = true
            }
        }
    }

    override fun onSubscriptionStart() {
        sendLinksToFragment()
    }

    override fun onSubscriptionStop() {
        linksSent = false
    }
}
