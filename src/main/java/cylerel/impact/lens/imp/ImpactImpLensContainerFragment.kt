/*
 * Supplies the account-selector container with its child web-app fragment, built by a factory on
 * ImpLensWebAppFragment from this container's own arguments.
 */
package cylerel.impact.lens.imp

import cylerel.activity.webdrv.restapiwebapp.lens.impact.ImpLensWebAppFragment
import cylerel.impact.lens.ImpactContainerForWebAppWithAccountSelector
import tordelio.ImpactAccountUrlLogic

open class ImpactImpLensContainerFragment : ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<ImpactAccountUrlLogic>>() {

	override fun createChildWebAppFragment(): ImpLensWebAppFragment<ImpactAccountUrlLogic> {
		return ImpLensWebAppFragment.getImpDashFragmentInstance(this.arguments)
	}
}
