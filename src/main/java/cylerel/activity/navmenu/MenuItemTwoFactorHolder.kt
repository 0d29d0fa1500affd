package cylerel.activity.navmenu

/**
 * The two-factor (IB Key) state shown in a navigation menu row: the actions its buttons start.
 * secondaryAction is null when the row offers a single action.
 */
class MenuItemTwoFactorHolder(private val primaryAction: Action?, private val secondaryAction: Action?) {

    /** What a two-factor button does; the menu's action listener runs it for the activity. */
    fun interface Action {
        fun perform(activity: android.app.Activity)
    }

    fun primaryAction(): Action? = primaryAction

    fun secondaryAction(): Action? = secondaryAction
}
