/*
 * Shows the position rows of one contract-details section inside a carousel tab, plus partition
 * rows when partitions are enabled, reusing the base position fragment's layout and update flow. A
 * ContractDetails4SectionFragLogic is created in onAttach from the fragment arguments and then
 * serves every later callback: contract data, record, subscription manager and section descriptor.
 * The nested subscription registers itself with the host's subscription manager. Its
 * RecordFragmentBinder is registered on subscribe and unregistered on unsubscribe, and it is
 * attached to or detached from the fragment as the base class binds and unbinds it. Subscription
 * keys carry the contract's conidExchange, so each contract gets its own subscription.
 */
package cylerel.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import fields.FieldSet

import control.Control
import control.FieldIdSnapshot
import control.Record

import cylerel.activity.base.ActivityFeatures
import cylerel.activity.contractdetails.BottomSheetToHeaderViewModel
import cylerel.activity.contractdetails.ContractDetailsBasePositionFragment
import app.broker.SubscriptionManager
import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import cylerel.activity.contractdetails4.ContractDetails4Tab
import cylerel.activity.contractdetails4.RecordFragmentBinder
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription

import app.broker.OrderCancelConfirmation

class ContractDetails4PositionSectionFragment :
    ContractDetailsBasePositionFragment<ContractDetails4PositionSectionFragment.PositionSectionSubscription, BottomSheetToHeaderViewModel>(),
    ContractDetails4Tab {

    var fragLogic: ContractDetails4SectionFragLogic? = null

    /**
     * Throws IllegalStateException if called before onAttach has created the logic object.
     */
    fun fragmentLogic(): ContractDetails4SectionFragLogic =
        fragLogic ?: error("Fragment logic was not initialized")

    override fun loggerName(): String = "ContractDetails4PositionSectionFragment"

    /**
     * Pulls the contract data and portfolio record from the fragment logic. The first throws when
     * the fragment has no arguments, and the second throws when the arguments carry no
     * conidExchange.
     */
    override fun onCreateGuardedImpl(bundle: Bundle?) {
        contractDetailsData = fragmentLogic().getContractDetailsData()
        val cdData = contractDetailsData
        setContractSelectedParcelable(cdData?.contractSelectedParcelable())
        setRecord(fragmentLogic().getRecord())
    }

    override fun onAttach(context: Context) {
        // Created before super.onAttach so that any base-class code run from super.onAttach or
        // later can call fragmentLogic() without it throwing.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun headerViewModelClass(): Class<BottomSheetToHeaderViewModel> = BottomSheetToHeaderViewModel::class.java

    /**
     * Null when the host context does not implement SubscriptionManager.
     */
    override fun subscriptionManager(): SubscriptionManager? = fragmentLogic().getSubscriptionManager()

    override fun buttonsDecoration(): Void? = null

    override fun positionHolderLayoutId(): Int = R.layout.contract_details_4_position_holder

    override fun partitionHolderLayoutId(): Int = R.layout.contract_details_4_partition_holder

    override fun partitionHeaderLayoutId(): Int = R.layout.contract_details_4_partition_header

    /**
     * The section descriptor comes from the fragment logic, so a missing or unknown section name
     * in the arguments makes this throw.
     */
    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        contractDetailsData: ContractDetailsData
    ): PositionSectionSubscription {
        return PositionSectionSubscription(
            key,
            fragmentLogic(),
            contractDetailsData,
            fragmentLogic().getSectionDescriptor()
        )
    }

    override fun createPositionWrapper(
        parentView: View,
        inflater: LayoutInflater
    ): ContractDetailsBasePositionFragment<PositionSectionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PositionWrapper(parentView, layoutInflater)
    }

    override fun createPartitionWrapper(
        parentView: View,
        inflater: LayoutInflater,
        allocationId: String
    ): ContractDetailsBasePositionFragment<PositionSectionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PartitionWrapper(parentView, layoutInflater, allocationId)
    }

    override fun createSubscriptionKeyImpl(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        index: Int
    ): BaseSubscription.SubscriptionKey {
        // Example: className "Sub" with conidExchange "abc" becomes "Sub_abc", and a null
        // conidExchange gives "Sub_null". This keeps the keys for different contracts apart.
        val updatedWhat = "${className}_${fragmentLogic().getConidExchange()}"
        return super.createSubscriptionKeyImpl(updatedWhat, key, index)
    }

    override fun updateFromRecordUi(record: Record, changes: FieldIdSnapshot?) {
        super.updateFromRecordUi(record, changes)
    }

    /**
     * Live-data subscription for one section: the fields it requests come from the section
     * descriptor, looked up by sectionFlagsKey().
     */
    class PositionSectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        private val sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetailsBasePositionFragment.PositionSubscription(key, cdData) {

        private val positionHelper: RecordFragmentBinder

        /**
         * Runs after sectionDescriptor has been assigned from the constructor, so the overridden
         * mktDataFlags() and partitionFlags() can already read it here. A missing subscription
         * manager is only logged, and the subscription is still built.
         */
        init {
            val subscriptionManager = fragLogic.getSubscriptionManager()
            if (subscriptionManager != null) {
                subscriptionManager.registerSubscription(this, fragLogic.getCarouselIdx())
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }

            val record: Record = cdData.record()
            positionHelper = RecordFragmentBinder(record, mktDataFlags(), partitionFlags())
        }

        override fun loggerName(): String = "ContractDetails4PositionSectionSubscription"

        override fun onSubscribe() {
            positionHelper.register()
        }

        override fun onUnsubscribe() {
            positionHelper.unregister()
        }

        /**
         * Detaches the binder before the base unbind, mirroring bindFragment, which attaches it
         * after the base binding.
         */
        override fun unbindFragment(frag: ActivityFeatures) {
            positionHelper.detachFragment()
            super.unbindFragment(frag)
        }

        override fun bindFragment(frag: ActivityFeatures) {
            // Both casts throw ClassCastException unless frag is a
            // ContractDetailsBasePositionFragment that also implements ContractDetails4Tab.
            bindPositionFragment(frag as ContractDetailsBasePositionFragment<*, *>)
            positionHelper.attachFragment(frag as ContractDetails4Tab)
        }

        override fun mktDataFlags(): FieldSet = sectionDescriptor.sectionMktDataFlags(sectionFlagsKey())

        // Partition flags are only requested when partitions are enabled
        override fun partitionFlags(): OrderCancelConfirmation = if (Control.getInstance().pinRequired().partitionsEnabled()) {
            // Throws NullPointerException if the descriptor has no partition flags for this key
            // while partitions are enabled.
            sectionDescriptor.sectionPartitionFlags(sectionFlagsKey())!!
        } else OrderCancelConfirmation()

    }
}
