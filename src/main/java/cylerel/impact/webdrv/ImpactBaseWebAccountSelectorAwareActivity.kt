package cylerel.impact.webdrv

import cylerel.activity.webdrv.restapiwebapp.BaseLeafWebActivityAccountSelectorAware
import cylerel.impact.lens.ImpactContainerForWebAppWithAccountSelector

/**
 * A leaf activity of the impact screens (lens dashboard, lists) showing one account-selector web
 * app container; it runs in the impact state.
 */
abstract class ImpactBaseWebAccountSelectorAwareActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> :
    BaseLeafWebActivityAccountSelectorAware<Frag>() {

    override fun isImpactState(): Boolean = true
}
