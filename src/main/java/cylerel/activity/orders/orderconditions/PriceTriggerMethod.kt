package cylerel.activity.orders.orderconditions

/**
 * A price trigger method of a price condition, as the server names it by id (the ids come with the
 * contract's data, see TriggerMethodManager). No display names for the ids are known in the app,
 * so a method shows its id.
 */
class PriceTriggerMethod private constructor(val code: String) {

    val displayName: String
        get() = code

    override fun equals(other: Any?): Boolean = other is PriceTriggerMethod && other.code == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String = code

    companion object {
        /** The method of that id ("" for none). */
        @JvmStatic
        fun fromCode(code: String?): PriceTriggerMethod = PriceTriggerMethod(code.orEmpty())
    }
}
