/*
 * Hosts a DeliveryIntentFragment in the account-selector web-app container and passes this
 * fragment's arguments to it; every account is accepted, and the chooser allocations value is 1.
 */
package cylerel.activity.futuredelivery

import account.Account
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector as ContainerForWebAppWithAccountSelector

class DeliveryIntentContainerFragment : ContainerForWebAppWithAccountSelector<DeliveryIntentFragment>() {

    override fun createChildWebAppFragment(): DeliveryIntentFragment {
        return DeliveryIntentFragment.createFragmentInstance(arguments)
    }

    override fun accountAcceptable(account: Account): Boolean {
        return true
    }

    override fun accountChooserAllocations(): Long {
        return 1L
    }
}
