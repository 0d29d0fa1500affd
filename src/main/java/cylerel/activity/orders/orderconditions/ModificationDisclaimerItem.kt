/*
 * Models a disclaimer entry in the condition list, typed MODIFICATION_DISCLAIMER. Its identity
 * rests on id alone, so equals and hashCode both use only id and stay consistent.
 */
package cylerel.activity.orders.orderconditions

class ModificationDisclaimerItem(override val id: String) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModificationDisclaimerItem) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "ModificationDisclaimerItem(id=$id)"
    }
}
