package cylerel.activity.orders.orderconditions

/**
 * The AND / OR toggle under a condition of a group: an active AND joins the next condition of the
 * same group, an active OR (the group's trailing item) starts the next group. itemRefId is the id
 * of the ConditionItemRef holding it (the adapter reports clicks by it); andState is the screen's
 * modify mode, in which the toggles only show the existing conjunctions.
 */
data class AndOrItem(
    override val id: String,
    val itemRefId: String,
    val isAndItem: Boolean,
    val isActive: Boolean,
    val groupId: String,
    val andState: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.AND_OR
}

/** An information banner of the conditions list (its text is [desc]). */
data class OrderConditionsInfoBanner(
    override val id: String,
    val desc: String
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.INFO_BANNER
}

/**
 * The "allow outside regular trading hours" switch of the conditions list; [isSelectable] is false
 * in modify mode, where the switch only shows the order's setting.
 */
data class AllowExtHoursItem(
    override val id: String,
    var enabledState: Boolean,
    val isSelectable: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.ALLOW_EXT_HOURS
}
