/*
 * Order-table adapter for contract details that previews only the first few live orders and draws
 * the orders-section placeholder as a one-column "see all" row. The preview filter is applied at
 * construction and again before every change or data-update notification, so the visible rows
 * follow the current order positions.
 */
package cylerel.activity.contractdetails

import android.app.Activity
import android.view.View
import app.contractdetails.orders.ContractDetailsOrdersSection
import app.contractdetails.orders.SeeAllRowAdapter
import cylerel.shared.activity.orders.ContractOrdersListener
import cylerel.shared.ui.table.TableColumn
import cylerel.shared.ui.table.TableLayout
import orderlist.AbstractOrderPanel
import orderlist.LiveOrderRow
import ordertable.BaseOrdersTableAdapter
import java.util.function.Predicate

class LiveOrdersTableAdapter(
    activity: Activity?,
    model: AbstractOrderPanel,
    listener: ContractOrdersListener,
    tableLayoutProvider: TableColumn,
    options: Int,
) : BaseOrdersTableAdapter(activity, model, listener, tableLayoutProvider, options) {

    private val placeholderTable: TableLayout

    init {
        // A row shows if it sits within the first PREVIEW_LIMIT order rows or is highlighted; with
        // 7 orders and the 7th highlighted, indices 0 to 4 and 6 are shown.
        setRowFilter(Predicate<LiveOrderRow> { liveOrderRow ->
            orderRows().indexOf(liveOrderRow) < PREVIEW_LIMIT || liveOrderRow.isHighlighted()
        })
        applyRowFilter()
        // Placeholder rows share one single-adapter layout, matching the column count of 1 below.
        placeholderTable = TableLayout(listOf(SeeAllRowAdapter()))
    }

    override fun viewType(model: LiveOrderRow?): Int {
        return if (model is ContractDetailsOrdersSection) {
            ContractDetailsOrdersSection.layoutId
        } else {
            super.viewType(model)
        }
    }

    override fun tableLayout(model: LiveOrderRow?): TableLayout? {
        return if (model is ContractDetailsOrdersSection) {
            placeholderTable
        } else {
            super.tableLayout(model)
        }
    }

    override fun columnCount(model: LiveOrderRow?): Int {
        return if (model is ContractDetailsOrdersSection) {
            1
        } else {
            super.columnCount(model)
        }
    }

    override fun notifyChange() {
        applyRowFilter()
        super.notifyChange()
    }

    // a recycled view fits only if its holders are of the row's kind
    override fun needsNewView(model: LiveOrderRow?, convertView: View): Boolean {
        val holders = convertView.tag as ArrayList<*>
        return if (model is ContractDetailsOrdersSection) {
            val holder = holders.find { it !is SeeAllRowAdapter.SeeAllViewHolder }
            if (holder == null) {
                return false
            }
            true
        } else {
            val holder = holders.find { it is SeeAllRowAdapter.SeeAllViewHolder }
            if (holder == null) {
                return false
            }
            true
        }
    }

    override fun onDataUpdated() {
        applyRowFilter()
        super.onDataUpdated()
    }

    companion object {
        // orders shown without being selected
        private const val PREVIEW_LIMIT = 5
    }

}
