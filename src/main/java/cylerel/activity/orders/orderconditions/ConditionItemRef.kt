package cylerel.activity.orders.orderconditions

/**
 * Mutable holder of an [IConditionItem] with its own id
 */
class ConditionItemRef(
    val id: String,
    var value: IConditionItem
) {
    /** The held item (the conditions code reads and replaces it under this name too). */
    var item: IConditionItem
        get() = value
        set(newValue) {
            value = newValue
        }

    /** The ref's id (for a condition cell the condition id), as the conditions code names it. */
    val cellId: String
        get() = id

    /** Replaces the held item. */
    fun update(newValue: IConditionItem) {
        value = newValue
    }

    /**
     * Both id and the current value count here. The hash changes whenever value is reassigned.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConditionItemRef) return false

        if (id != other.id) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "ConditionItemRef(id=$id, value=$value)"
    }
}
