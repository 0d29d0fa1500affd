/*
 * Shows a section that stays hidden until its first record with row data arrives. At that point it
 * inflates one data row into the container and makes the content visible. contentView and
 * uiInitialized live only as long as the view, and onDestroyViewGuarded resets both. The next view
 * can then inflate its row again.
 */
package cylerel.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import control.FieldIdSnapshot
import control.Record
import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails2.ContractDetailsRows
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.util.BaseUIUtil
import java.util.concurrent.atomic.AtomicBoolean
import contractdetails4.section.ContractDetails4Subscription

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<ContractDetails4Subscription?>() {
    /**
     * Set in onCreateViewGuarded and cleared in onDestroyViewGuarded. Record updates that arrive
     * outside that window do nothing.
     */
    var contentView: View? = null

    /**
     * Makes sure the data row is inflated at most once per view, even if several updates arrive.
     */
    val uiInitialized: AtomicBoolean = AtomicBoolean(false)

    protected override fun createSubscriptionImpl(
        key: SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4Subscription {
        // The section descriptor comes from fragLogic, not from contractDetailsData.
        return ContractDetails4Subscription(key, fragLogic, contractDetailsData, fragLogic.getSectionDescriptor())
    }

    override fun loggerName(): String? {
        return "ContractDetails4AsxFragment"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = inflater.inflate(R.layout.contract_details_4_asx_section, parent, false)
        // Starts hidden. updateFromRecordUi reveals the content once row data exists.
        BaseUIUtil.setContentVisible(result, false)
        contentView = result
        return result
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        // Reset so that a recreated view inflates its data row again.
        uiInitialized.set(false)
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, snapshot: FieldIdSnapshot?) {
        val contentView = this.contentView
        // Because of short-circuit evaluation, the flag is only set when a view exists and the
        // record has row data. Updates without row data leave the section waiting for a later one.
        if (contentView != null && record.getRowData() != null && !uiInitialized.getAndSet(true)) {
            val containerView = contentView.findViewById<View?>(R.id.container)
            ContractDetailsRows.inflateDataRow(
                getLayoutInflater(),
                containerView as ViewGroup?,
                R.layout.contract_details_4_asx_data_row,
                record
            )
            BaseUIUtil.setContentVisible(contentView, true)
        }
    }
}
