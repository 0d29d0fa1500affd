package cylerel.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.login.AccountSession
import utils.FeaturesHelper
import screen.ActivityUtils
import utils.DeprecationUtils

/**
 * Ends the dismissal of the navigation menu's deprecation banner: once faded, the banner row goes;
 * restoreMenu goes back to the legacy menu (the screen is rebuilt), learnMore opens the
 * deprecation's learn-more page.
 */
internal class DeprecationBannerDismissListener(
    private val adapter: NavMenuItemsAdapter,
    private val item: NavMenuItem,
    private val restoreMenu: Boolean,
    private val learnMore: Boolean
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val index = adapter.indexOfNode(item)
        if (index >= 0) {
            adapter.removeNodeAt(index)
        }
        if (learnMore) {
            FeaturesHelper.getInstance().link(DeprecationUtils.LEARN_MORE_LINK)?.let {
                AccountSession.instance().openUrl(it, false)
            }
        }
        if (restoreMenu) {
            ActivityUtils.markLegacyNavRevert(true)
            adapter.activity.recreate()
        }
    }
}
