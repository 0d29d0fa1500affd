package cylerel.activity.orders.orderconditions

/**
 * An item of the order conditions list. The item type picks the row layout; the id identifies the
 * item across list updates.
 */
interface IConditionItem {
    val id: String

    val itemType: ConditionItemType

    /** Whether the item is one the list starts with, before the user changes anything. */
    val isDefault: Boolean
        get() = false

    /** Whether the item is a condition cell (ConditionCellItem says true). */
    val isConditionCell: Boolean
        get() = false

    enum class ConditionItemType {
        HEADER,
        MODIFICATION_DISCLAIMER,
        GFIS_AD,
        AVAILABLE_CONDITION_ITEM,
        GROUP_VERTICAL_EDGE,
        PLACEHOLDER,
        CONDITION_CELL_PRICE,
        CONDITION_CELL_DATE_TIME,
        CONDITION_CELL_INSTRUMENT_TRADED,
        CONDITION_CELL_USER_METRICS,
        CONDITION_CELL_TOOL_WITH_LABEL,
        AND_OR,
        INFO_BANNER,
        ALLOW_EXT_HOURS
    }
}
