/*
 * Runs the delivery intent web app as a gateway web app. Its subscription gets the contract read
 * from the fragment's arguments under CONIDEX, which createFragmentInstance sets.
 */
package cylerel.activity.futuredelivery

import android.os.Bundle
import cylerel.activity.webdrv.WebDrivenFragment
import cylerel.shared.activity.base.BaseSubscription
import webdrv.WebAppType

/** The delivery intent web app (served by the gateway) for the account the container selected. */
class DeliveryIntentFragment : WebDrivenFragment<DeliveryIntentSubscription>() {

    override fun loggerName(): String = "DeliveryIntentFragment"

    override fun webappType(): WebAppType = WebAppType.IServer

    /**
     * The contract is null when no arguments were set or they hold no CONIDEX, and the init
     * message then carries no contract.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): DeliveryIntentSubscription =
        DeliveryIntentSubscription(key, arguments?.getString(CONIDEX))

    companion object {
        const val CONIDEX = "cylerel.activity.conidExchange"

        @JvmStatic
        fun createFragmentInstance(arguments: Bundle?): DeliveryIntentFragment =
            DeliveryIntentFragment().apply { this.arguments = arguments }
    }
}
