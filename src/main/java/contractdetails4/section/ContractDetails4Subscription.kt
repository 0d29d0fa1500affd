/*
 * Ties a contract-details section to live record data. At construction it builds a
 * RecordFragmentBinder from the contract record, the descriptor's market-data fields and the part
 * columns. It then registers itself with the fragment logic's subscription manager under the
 * carousel index. Subscribing and unsubscribing register or unregister that binder, gated by
 * usesSectionLogic, and then call the start or end hooks that subclasses override. Bound fragments
 * are attached to the binder as ContractDetails4Tab and detached on unbind, and
 * openContractDetails runs navigation as an action state that needs a FragmentActivity.
 */
package contractdetails4.section

import fields.FieldSet
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.contract.ContractDetailsNavigator
import control.Record
import cylerel.activity.base.ActivityFeatures
import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails4.ContractDetails4Tab
import cylerel.activity.contractdetails4.RecordFragmentBinder
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import portfolio.PortfolioColumnSet

open class ContractDetails4Subscription(
    key: BaseSubscription.SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    @get:JvmName("getContractDetails") val cdData: ContractDetailsData,
    val sectionDescriptor: ContractDetails4SectionDescriptor
) : StatefulSubscriptionActivity(key, true) {

    val sectionLogic: RecordFragmentBinder

    init {
        // This runs during base construction, so overrides of createSectionLogic and
        // createPartFlags execute before any subclass property is initialized. mktDataFlags can be
        // read here although it is declared later, because it is a getter with no backing field
        // and reads the already-set sectionDescriptor.
        sectionLogic = createSectionLogic(cdData.record(), mktDataFlags, createPartFlags())

        val subscriptionManager = fragLogic.getSubscriptionManager()

        if (subscriptionManager != null) {
            subscriptionManager.registerSubscription(this, fragLogic.getCarouselIdx())
        } else {
            // Without a manager the subscription is only logged, never registered.
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    open fun createPartFlags(): PortfolioColumnSet {
        return PortfolioColumnSet(arrayOf())
    }

    open fun createSectionLogic(record: Record, mktFlags: FieldSet, partFlags: PortfolioColumnSet): RecordFragmentBinder {
        return RecordFragmentBinder(record, mktFlags, partFlags)
    }

    override fun loggerName(): String {
        return "ContractDetails4SectionSubscription"
    }

    override fun onFragmentUnbound(fragment: ActivityFeatures) {
        sectionLogic.detachFragment()
        super.onFragmentUnbound(fragment)
    }

    /**
     * Final so the order register-then-onSubscriptionStart stays fixed; subclasses adjust
     * behaviour through onSubscriptionStart and usesSectionLogic instead.
     */
    final override fun subscribe() {
        if (usesSectionLogic()) {
            sectionLogic.register()
        }
        onSubscriptionStart()
    }

    /** The section's fields changed (a new column choice): the record is asked again for the current ones. */
    fun refreshSubscription() {
        if (usesSectionLogic()) {
            sectionLogic.unregister()
            sectionLogic.register()
        }
    }

    open fun usesSectionLogic(): Boolean {
        return true
    }

    override fun onFragmentBound(fragment: ActivityFeatures) {
        super.onFragmentBound(fragment)
        // The cast throws if a bound fragment is not a ContractDetails4Tab.
        sectionLogic.attachFragment(fragment as ContractDetails4Tab)
    }

    open fun onSubscriptionEnd() {
    }

    final override fun unsubscribe() {
        if (usesSectionLogic()) {
            sectionLogic.unregister()
        }
        onSubscriptionEnd()
    }

    val mktDataFlags: FieldSet
        get() = sectionDescriptor.sectionMktDataFlags(cdData)

    override fun onSubscriptionStart() {
    }

    fun openContractDetails(conidEx: String, cdConidExchange: String?, onDone: Runnable?, autoOpen: Boolean) {
        OpenContractDetailsState(conidEx, cdConidExchange, onDone, autoOpen).startAction()
    }

    inner class OpenContractDetailsState(
        val conidEx: String,
        val cdConidExchange: String?,
        val onDone: Runnable?,
        val autoOpen: Boolean
    ) : StatefulSubscriptionActivity.ActionState() {
        override fun performAction(activity: Activity) {
            // Any other activity type, including null, is only logged and nothing opens.
            if (activity is FragmentActivity) {
                ContractDetailsNavigator().openWithFlag(RunnableDialogState(), activity, conidEx, cdConidExchange, onDone, autoOpen)
            } else {
                logger().err("OpenCdState. Can't open Contract Details. Activity is null or not FragmentActivity. Activity: $activity")
            }
        }
    }
}
