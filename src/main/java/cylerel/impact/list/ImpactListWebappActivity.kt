/*
 * Hosts an ImpactListWebAppContainerFragment inside the account-selector-aware activity base,
 * using a title layout with back and feedback and reporting a fixed screen name for feedback.
 */
package cylerel.impact.list

import cylerel.app.R
import cylerel.impact.lens.ImpactContainerForWebAppWithAccountSelector
import cylerel.impact.webdrv.ImpactBaseWebAccountSelectorAwareActivity

class ImpactListWebappActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> : ImpactBaseWebAccountSelectorAwareActivity<Frag>() {

    override fun customTitleLayoutId() = R.layout.impact_window_title_notitle_back_feedback

    override fun screenNameForFeedback(): String {
        return "Popular Lists"
    }

    override fun createFragment(): Frag {
        val fragment = ImpactListWebAppContainerFragment()
        // The intent's extras pass through unchanged as the container's arguments.
        fragment.arguments = intent.extras
        @Suppress("UNCHECKED_CAST")
        return fragment as Frag
    }

    companion object
}
