/*
 * Represents a placeholder entry in the condition list, typed PLACEHOLDER, that points to another
 * condition item through conditionItemRefId. The class is internal to its module.
 */
package cylerel.activity.orders.orderconditions

internal class PlaceholderItem(override val id: String, val conditionItemRefId: String) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.PLACEHOLDER

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaceholderItem) return false

        if (id != other.id) return false
        if (conditionItemRefId != other.conditionItemRefId) return false

        return true
    }

    /**
     * The hash is 31 times the id hash plus the conditionItemRefId hash, which matches equals on
     * both fields.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + conditionItemRefId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlaceholderItem(id=$id, conditionItemRefId=$conditionItemRefId)"
    }

}
