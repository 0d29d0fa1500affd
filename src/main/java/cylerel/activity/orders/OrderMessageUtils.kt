package cylerel.activity.orders

import fields.AccountFields

import cylerel.activity.portfolio.OCAOrderRowHeaderData

import orderlist.GroupedOrderRow
import orderlist.LiveOrderRow
import orderlist.OrderListAdapter

import app.orders.OrderRow

import util.StringUtils

object OrderMessageUtils {
    @JvmStatic
    fun buildCancelMessage(message: String, requestId: String): String {
        val orders = message.split("\u000111=")
        val orderList = orders.toMutableList()
        if (orderList.isEmpty()) return ""

        // Drops the text before the first marker; when the message has no marker, the result is
        // empty.
        orderList.removeAt(0)
        if (orderList.isEmpty()) return ""

        // Only the last chunk still ends with a separator, because split consumed the others;
        // cutting its last character lets every chunk be closed the same way below.
        orderList[orderList.size - 1] = orderList.last().dropLast(1)
        // The ticker is the text after 55= up to the next separator, or empty when that field is
        // missing.
        val ordersAsString = orderList.map { order ->
            val ticker = order.split("55=").getOrNull(1)?.split("\u0001")?.getOrNull(0) ?: ""
            // A GOOGL order is re-emitted as it came, without the extra fields.
            if (ticker == "GOOGL") {
                "\u000111=$order\u0001"
            } else {
                // The block id is the ticker length, so IBM gives 3 and an empty ticker gives 0.
                val blockId = ticker.length.toString()
                val cancelOnFill = AccountFields.cancelOnFill.value()
                val cancelOnFillWBlock = AccountFields.cancelOnFillWBlock.value()
                "\u000111=$order\u0001${cancelOnFill}=CancelOnFillWBlock\u0001${cancelOnFillWBlock}=${blockId}\u0001"
            }
        }
        // order messages already have ending separators so no need in extra separators:
        return "35=l\u0001320=$requestId${ordersAsString.joinToString("") { it }}"
    }

    @JvmStatic
    fun groupOrderRows(orderRowList: List<OrderRow>): List<OCAOrderRowHeaderData> {
        // The map keeps insertion order, so headers come out in the order their groups first
        // appear. Each header holds the index of its group's first row. Rows without an order or
        // without a group are skipped.
        val ocoGroupMap = mutableMapOf<String, OCAOrderRowHeaderData>()
        orderRowList.forEachIndexed { index, orderRow ->
            orderRow.order?.ocoGroupName?.let { ocoGroupId ->
                if (ocoGroupMap.containsKey(ocoGroupId)) { // it means that oco group header was added
                    if(orderRow.parentRow == null) {
                        // ignore oca orders that are attached to Group title row
                        ocoGroupMap[ocoGroupId]!!.ocaLegSymbolList.add(getOrderText(orderRow))
                    }
                } else {
                    // The group's first row adds its text only when it has no parent row;
                    // otherwise the header starts with an empty list.
                    ocoGroupMap[ocoGroupId] = OCAOrderRowHeaderData(ocoGroupId , if (orderRow.parentRow == null) mutableListOf(getOrderText(orderRow)) else mutableListOf<String>(), index)
                }
            }
        }

        return ocoGroupMap.values.toList()
    }

    @JvmStatic
    fun getOrderText(liveOrderRow: OrderRow): String {
        val order = liveOrderRow.order ?: return ""

        return StringUtils.notNull(
            if (order.isEventTrading) {
                order.symbol
            } else liveOrderRow.displayName
        )
    }

    @JvmStatic
    fun sortOrderRows(
        rowsForSorting: List<LiveOrderRow>,
        sortModel: OrderListAdapter.OrderSortModel
    ): List<LiveOrderRow> {
        // Rows without a group pass through as they are. A GroupedOrderRow becomes its group's
        // title, and if there are several, the last one wins. Other grouped rows are bucketed and
        // sorted per group.
        val ordersWithoutOca = mutableListOf<LiveOrderRow>()
        val ocaGroups = mutableMapOf<String, MutableList<LiveOrderRow>>()
        val groupToGroupedRowMap = mutableMapOf<String, GroupedOrderRow>()

        for (orderRow in rowsForSorting) {
            val ocaGroupId = orderRow.ocoGroupName
            if (ocaGroupId == null) {
                ordersWithoutOca.add(orderRow)

            } else {
                if (orderRow is GroupedOrderRow) {
                    groupToGroupedRowMap[ocaGroupId] = orderRow
                    continue
                }

                val ocaList = ocaGroups[ocaGroupId]
                if (ocaList != null) {
                    ocaList.add(orderRow)
                } else {
                    ocaGroups[ocaGroupId] = mutableListOf(orderRow)
                }
            }
        }

        ocaGroups.entries.forEach {
            val sortedList = sortModel.sort(it.value)
            ocaGroups[it.key] = sortedList
        }

        // make a list of first orders from every group to sort
        // them together with orders w/o oca group
        val topRowsFromGroups = mutableListOf<LiveOrderRow>()
        val topOrderIdToOcoNameMap = mutableMapOf<Long, String>()
        ocaGroups.entries.forEach {
            val row = it.value.first()
            topOrderIdToOcoNameMap[row.orderId()] = it.key
            topRowsFromGroups.add(row)
        }

        val fullSortedList = mutableListOf<LiveOrderRow>().apply {
            addAll(ordersWithoutOca)
            addAll(topRowsFromGroups)
        }

        // Each group takes part in this sort through its first sorted row. For example, with A
        // ungrouped and group g = [B1, B2] with title T, a result of [B1, A] gives the output [T
        // with texts, B1, B2, A]. A title whose group has no member rows does not appear.
        val sortedFullLivOrderRowsList = sortModel.sort(fullSortedList)

        // put every group, preceded by its group title row, at the place of its top order
        val final: MutableList<LiveOrderRow> = mutableListOf()
        for (orderRow in sortedFullLivOrderRowsList) {
            topOrderIdToOcoNameMap[orderRow.orderId()]?.let { oco ->
                ocaGroups[oco]?.let { oneGroupList ->
                    groupToGroupedRowMap[oco]?.let { groupedRow ->
                        val orders = mutableListOf<String>().run {
                            oneGroupList.forEach { rec ->
                                // ignore oca orders that are attached to Group title row
                                rec.takeIf { rec.parentRow == null }?.let { getOrderText(rec) }?.let { orderText ->
                                    add(orderText)
                                }
                            }
                            this
                        }
                        final.add(groupedRow.copy(orders = orders))
                    }
                    final.addAll(oneGroupList)
                }
            } ?: run {
                final.add(orderRow)
            }
        }

        return final
    }

}
