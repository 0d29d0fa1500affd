package cylerel.activity.orders.orderconditions

/**
 * Holds [ConditionCellItem] data
 */
class ConditionItemHolder(
    val item: ConditionCellItem
)
