package cylerel.activity.orders.orderconditions

/**
 * Header item of the conditions list, type [IConditionItem.ConditionItemType.HEADER]
 */
data class ConditionHeaderItem(
    override val id: String,
    val isCancelOrder: Boolean,
    val allowConditionalCancellation: Boolean,
    val isModifyMode: Boolean
) : IConditionItem {
    /**
     * Always HEADER, whatever the flags are.
     */
    override val itemType get() = IConditionItem.ConditionItemType.HEADER
}
