package cylerel.activity.navmenu

import android.app.Activity

/**
 * The items of the full navigation menu (the menu shown when not in account summary mode). They
 * depend on the session (login, accounts, features): reset() drops them when the session goes,
 * Provider.refresh() has them rebuilt; either way the menus listening refresh.
 */
object NavigationMenuItems : NavMenuItemsSource() {

    @JvmField
    val instance: NavigationMenuItems = this

    /** True while the items stand for the current session; false after reset() until a refresh. */
    @Volatile
    var loaded: Boolean = false
        private set

    /** The session ended: the items are dropped and the menus rebuild them. */
    fun reset() {
        loaded = false
        notifyItemsChanged()
    }

    object Provider {
        /**
         * Rebuilds the items for the activity's session: always when forced, else only when they
         * are not loaded yet. The listening menus refresh.
         */
        @JvmStatic
        fun refresh(activity: Activity?, force: Boolean) {
            if (force || !loaded) {
                loaded = true
                notifyItemsChanged()
            }
        }
    }
}
