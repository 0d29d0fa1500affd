/*
 * Marks the "see all" row at the end of the contract-details orders list; it carries no order
 * data, only the contract details, and picks its row layout from a control flag.
 */
package app.contractdetails.orders

import control.ControlFlags
import contractdetails.ContractDetailsData
import cylerel.app.R
import orderlist.LiveOrderRow

class ContractDetailsOrdersSection(val cdData: ContractDetailsData): LiveOrderRow(null, null) {

    companion object SeeAllLayoutProvider {
        /**
         * Evaluated on each access, so a change of the flag takes effect without rebuilding the
         * row.
         */
        val layoutId: Int
            get() = if (ControlFlags.isContractDetails3()) R.layout.contract_details_3_order_see_all_row else R.layout.contract_details_4_order_see_all_row
    }

    override fun isSeeAllRow(): Boolean {
        return true
    }

}
