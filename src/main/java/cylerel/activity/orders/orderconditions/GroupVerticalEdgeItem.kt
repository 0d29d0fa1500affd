/*
 * A condition item marking the top or bottom edge of a group, identified by an id plus the isTop
 * flag.
 */
package cylerel.activity.orders.orderconditions

class GroupVerticalEdgeItem(override val id: String, val isTop: Boolean): IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE

    override val isDefault: Boolean
        get() = super.isDefault

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupVerticalEdgeItem) return false

        if (id != other.id) return false
        if (isTop != other.isTop) return false

        return true
    }

    /**
     * Equal objects must hash alike, so both equals fields are mixed in.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        // Adds 1 for a top edge and 0 for a bottom one, so the top and bottom edges of the same
        // group usually hash differently.
        result = 31 * result + (if (isTop) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "GroupVerticalEdgeItem(id=$id, isTop=$isTop)"
    }
}
