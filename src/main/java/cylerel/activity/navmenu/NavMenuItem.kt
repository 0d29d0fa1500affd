package cylerel.activity.navmenu

import cylerel.shared.ui.ExpandableAdapter

/**
 * A row of the navigation menu (NavMenuItemsAdapter). Its type picks the row's holder (the view
 * type is the type's value); an expandable row's children are shown below it while it is expanded.
 */
abstract class NavMenuItem @JvmOverloads constructor(
    private val type: Type,
    children: List<NavMenuItem>? = null
) : ExpandableAdapter.ListTreeNode(children) {

    fun type(): Type = type

    /** The rows shown below this one while it is expanded (none for a plain row). */
    fun children(): List<NavMenuItem> {
        @Suppress("UNCHECKED_CAST")
        return (getChildren() as List<NavMenuItem>?) ?: emptyList()
    }

    /** The row kinds of the menu; value is the adapter's view type. */
    enum class Type {
        HEADER, FOOTER, BASIC_TWS, TOP_ACTIONS, EXPANDABLE, EXPANDED, EXPANDED_TRADE, EXPANDED_ACCOUNT,
        EXPANDED_TRANSFERS, EXPANDED_RESEARCH, EXPANDED_HELP, SPACING, DEBIT_CARD, TWO_FACTOR_TWS,
        FRIEND_REFERRAL, IMPACT_FRIEND_REFERRAL, PENDING_TASKS_OPEN_URL, PENDING_TASKS_OPEN_URL_IMPACT,
        LOG_OUT, IMPACT_ACCOUNT_SUMMARY, WHAT_IS_NEW, CARBON_OFFSETS, BASIC_IMPACT, TWO_FACTOR_IMPACT,
        ADS, EXCESS_LIQUIDITY, COMPLETE_APPLICATION, ACCOUNT_MENU_TOP_ACTION_BUTTON,
        ACCOUNT_MENU_ACTION_BUTTONS, SESSION_PAUSED, ACCOUNT_MENU_GENERAL_ITEM, DIVIDER,
        ACCOUNT_SELECTOR, NAV_MENU_DEPRECATION_BANNER, ALL_BALANCES, ACCOUNT_SUMMARY;

        val value: Int
            get() = ordinal
    }
}
