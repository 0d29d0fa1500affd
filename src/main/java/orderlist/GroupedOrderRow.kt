package orderlist

/**
 * The title row of a one-cancels-all group in the live orders list: it stands for no order, names
 * the group and lists its orders' texts (OrderMessageUtils.getOrderText), and the group's orders
 * follow it.
 */
data class GroupedOrderRow(val ocaGroupId: String, val orders: List<String>) : LiveOrderRow() {

    override fun getOcoGroupName(): String = ocaGroupId

    override fun isHeader(): Boolean = true
}
