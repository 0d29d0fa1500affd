/*
 * Holds one available-condition entry for the condition list: a condition type tied to an optional
 * contract (conIdEx) and group, plus flags for first and last position. Its itemType is always
 * AVAILABLE_CONDITION_ITEM, so list code can branch on it. Equality is written by hand: two items
 * are equal only when all six properties match.
 */
package cylerel.activity.orders.orderconditions

class AvailableConditionItem(
    override val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvailableConditionItem) return false

        if (id != other.id) return false
        if (groupId != other.groupId) return false
        if (orderConditionType != other.orderConditionType) return false
        if (isFirst != other.isFirst) return false
        if (isLast != other.isLast) return false
        if (conIdEx != other.conIdEx) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Each field is folded in with the 31 multiplier. A null groupId or conIdEx adds 0, and
        // each boolean adds 1 or 0, so items that are equal always hash the same.
        result = 31 * result + (groupId?.hashCode() ?: 0)
        result = 31 * result + orderConditionType.hashCode()
        result = 31 * result + (if (isFirst) 1 else 0)
        result = 31 * result + (if (isLast) 1 else 0)
        result = 31 * result + (conIdEx?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AvailableConditionItem(id=$id, groupId=$groupId, orderConditionType=$orderConditionType, isFirst=$isFirst, isLast=$isLast, conIdEx=$conIdEx)"
    }
}
