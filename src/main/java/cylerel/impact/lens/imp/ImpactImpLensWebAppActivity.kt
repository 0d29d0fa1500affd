/*
 * Hosts an ImpactImpLensContainerFragment inside the account-selector-aware activity base with its
 * own title layout, and offers a companion helper that builds the Intent to launch it.
 */
package cylerel.impact.lens.imp

import android.content.Context
import android.content.Intent
import cylerel.app.R
import cylerel.impact.lens.ImpactContainerForWebAppWithAccountSelector
import cylerel.impact.webdrv.ImpactBaseWebAccountSelectorAwareActivity

open class ImpactImpLensWebAppActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> : ImpactBaseWebAccountSelectorAwareActivity<Frag>(){

	override fun customTitleLayoutId(): Int = R.layout.impact_window_title_impact_dashboard

	override fun createFragment(): Frag
	{
		val fragment = ImpactImpLensContainerFragment()
		// The intent's extras become the container's arguments, which it hands on to its child
		// web-app fragment.
		fragment.arguments = intent.extras
		@Suppress("UNCHECKED_CAST")
		return fragment as Frag
	}

	companion object {

		fun createIntent(context : Context) : Intent {
			return Intent(context, ImpactImpLensWebAppActivity::class.java)
		}
	}

}
