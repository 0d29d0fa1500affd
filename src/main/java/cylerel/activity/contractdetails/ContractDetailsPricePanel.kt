/*
 * Price panel for the contract-details screen that also keeps a contract-info panel, drawn on the
 * same view, updated with each record the base price panel receives.
 */
package cylerel.activity.contractdetails

import android.view.View
import androidx.fragment.app.FragmentActivity
import contractdetails.ContractDetailsData
import control.Record
import cylerel.activity.contractdetails2.ContractDetailsActivity2

class ContractDetailsPricePanel(
    activity: FragmentActivity,
    panel: View,
    cdData: ContractDetailsData
) : PricePanelViewModel(
    activity,
    panel,
    cdData.contractInfo(),
    false
) {
    private val contractInfoPanel: ContractDetailsActivity2.ContractInfoPanel

    init {
        // The base view is set up before the info panel is built on the same panel view.
        setupView()
        contractInfoPanel = ContractDetailsActivity2.ContractInfoPanel(panel, activity, cdData.record())
    }

    override fun update(record: Record, flex: Int) {
        super.update(record, flex)
        // The info panel gets the same record right after the base price update.
        contractInfoPanel.update(record)
    }

}
