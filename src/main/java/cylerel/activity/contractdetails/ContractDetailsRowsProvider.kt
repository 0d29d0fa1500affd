/*
 * Live-orders row logic for one contract that adds recurring-investment rows and an orders-section
 * placeholder row to the base order rows. prepareRows strips the rows this class added last time,
 * and onRowsLoaded puts them back from current data, so each load cycle adds them once and never
 * duplicates them.
 */
package cylerel.activity.contractdetails

import app.contract.ConidExchange
import app.contractdetails.orders.ContractDetailsOrdersSection
import control.Control
import cylerel.shared.recurringinvestment.RecurringInvestment
import cylerel.shared.recurringinvestment.RecurringInvestmentManager
import app.orders.AccountLiveOrdersLogic
import app.orders.ConditionCellItem as OrderSource
import contractdetails.ContractDetailsData
import model.BaseListModel
import orderlist.LiveOrderRow
import orderlist.RecurringInvestmentRow
import java.util.concurrent.CopyOnWriteArrayList

class ContractDetailsRowsProvider constructor(
    model: BaseListModel?,
    orderSource: OrderSource?,
    conidExchange: ConidExchange?,
    initialFlexValue: Long,
    dataItemsToReuse: List<*>?,
    maxRecords: Int,
    tableKey: String?,
    logTag: String?,
    val contractData: ContractDetailsData
) : AccountLiveOrdersLogic(
    model,
    orderSource,
    conidExchange,
    initialFlexValue,
    dataItemsToReuse,
    maxRecords,
    tableKey,
    logTag,
    true,
    null
) {

    /**
     * The recurring rows added by the last onRowsLoaded, kept so prepareRows can remove exactly
     * those.
     */
    private val addedRows = CopyOnWriteArrayList<RecurringInvestmentRow>()
    /**
     * One placeholder instance for the provider's lifetime, so it can be found and removed by
     * equality.
     */
    private val placeholderRow = ContractDetailsOrdersSection(contractData)

    override fun prepareRows(rows: MutableList<Any?>) {
        rows.removeAll(addedRows)
        addedRows.clear()
        rows.remove(placeholderRow)
    }

    override fun onRowsLoaded(rows: MutableList<Any?>) {
        val orders = getOrderTable().recordMap.values
        val account = Control.instance().getSelectedAccount()
        var recurrings: List<RecurringInvestment>? = null
        // Recurring rows load only with a selected account, and either for a master account with
        // advisor support on or whenever the feature is enabled; a master account then gets
        // advisor rows, any other account user rows.
        if (account != null && (account.isMaster() && RecurringInvestmentManager.instance().isAdvisorEnabled()
                    || RecurringInvestmentManager.instance().isEnabled())
        ) {
            val recurringInvestmentManager = RecurringInvestmentManager.instance()
            recurrings = if (account.isMaster()) {
                // Both lookups need a subscription with a conid; otherwise the !! throws.
                recurringInvestmentManager.getRowsForAdvisor(getSubscription()!!.conid()!!)
            } else {
                recurringInvestmentManager.getRowsForUser(getSubscription()!!.conid()!!)
            }
        }
        recurrings?.forEach {
            RecurringInvestmentRow(
                it, contractData.record()
            ).let { row ->
                addedRows.add(row)
                rows.add(row)
            }
        }
        // The placeholder goes after the recurring rows and only when the order table holds at
        // least one order.
        if (orders.isNotEmpty() && !rows.contains(placeholderRow)) {

            rows.add(placeholderRow)
        }
    }

}
