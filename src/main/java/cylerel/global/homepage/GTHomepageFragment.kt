/*
 * Picks the home screen title layout and text from control and feature flags, read anew on each
 * call, falling back to the base impact homepage fragment.
 */
package cylerel.global.homepage

import control.Control
import control.ControlFlags
import cylerel.app.R
import cylerel.impact.homepage.BaseImpactHomepageFragment
import strings.ResourceStrings

class GTHomepageFragment : BaseImpactHomepageFragment() {
    override fun loggerName() = "GTHomepageFragment"

    override fun getTitleView(): Int {
        val gt = Control.getInstance().features().isCustomTitleEnabled()
        return if (gt) {
            // First match wins: co-branding beats a special build, non-demo mode takes the parent
            // layout, and demo mode falls to the root title.
            when {
                ControlFlags.isCoBranded() -> R.layout.hsbc_home_screen_title
                Control.isSpecialBuild() -> R.layout.global_trader_wl_home_screen_title
                !Control.isDemoMode() -> super.getTitleView()
                else -> R.layout.root_screen_title
            }
        } else R.layout.root_screen_title
    }

    override fun getTitle(): String {
        return if (Control.isDemoMode() && !Control.isSpecialBuild()) { ResourceStrings.getString(R.string.HOMEPAGE) } else super.getTitle()
    }
}
