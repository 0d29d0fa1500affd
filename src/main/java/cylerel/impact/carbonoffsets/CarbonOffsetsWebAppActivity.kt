package cylerel.impact.carbonoffsets

import cylerel.app.R
import cylerel.impact.webdrv.ImpactBaseWebAccountSelectorAwareActivity

/**
 * The impact carbon offsets screen (ActivityRegistry.carbonOffsetsActivity()): the carbon
 * offsets web app in the impact account-selector container, started with the web app's url data
 * in its extras.
 */
class CarbonOffsetsWebAppActivity : ImpactBaseWebAccountSelectorAwareActivity<CarbonOffsetsContainerFragment>() {

    override fun customTitleLayoutId() = R.layout.impact_window_title_notitle_back_feedback

    override fun screenNameForFeedback(): String {
        return "Carbon Offsets"
    }

    override fun createFragment(): CarbonOffsetsContainerFragment {
        val fragment = CarbonOffsetsContainerFragment()
        // Intent extras (the web app's url data) become the container's arguments.
        fragment.arguments = intent.extras
        return fragment
    }
}
