/*
 * A condition item of type GFIS_AD identified by its id alone; equality and hash use only the id,
 * and isDefault keeps the interface's default.
 */
package cylerel.activity.orders.orderconditions

class GfisItem(override val id: String) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.GFIS_AD

    override val isDefault: Boolean
        get() = super.isDefault

    /**
     * Two items with the same id are equal whatever else differs, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GfisItem) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "GFISItem(id=$id)"
    }
}
