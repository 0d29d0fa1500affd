package cylerel.activity.navmenu

import android.app.Activity
import android.content.Intent
import app.broker.AppServices
import control.ControlFlags
import cylerel.activity.navmenu.accountmenu.AccountSummaryItem
import cylerel.app.R
import cylerel.shared.persistent.PersistentConfig
import strings.ResourceStrings

/**
 * The items of the full navigation menu (the menu shown when not in account summary mode). They
 * depend on the session (login, accounts, features): reset() drops them when the session goes,
 * Provider.refresh() has them rebuilt; either way the menus listening refresh.
 */
object NavigationMenuItems : NavMenuItemsSource() {

    @JvmField
    val instance: NavigationMenuItems = this

    /** The entries of the menu by key, and the menu's rows (NavMenuItemsAdapter). */
    @JvmField
    val provider: Provider = Provider

    /** True while the items stand for the current session; false after reset() until a refresh. */
    @Volatile
    var loaded: Boolean = false
        private set

    /** The session ended: the items are dropped and the menus rebuild them. */
    fun reset() {
        loaded = false
        Provider.entries = null
        AccountSummaryItem.reset()
        notifyItemsChanged()
    }

    object Provider {
        @Volatile
        internal var entries: Map<String, NavMenuItemData>? = null

        /**
         * Rebuilds the items for the activity's session: always when forced, else only when they
         * are not loaded yet. The listening menus refresh.
         */
        @JvmStatic
        fun refresh(activity: Activity?, force: Boolean) {
            if (force || !loaded) {
                loaded = true
                entries = null
                notifyItemsChanged()
            }
        }

        /**
         * The menu's entries by key (pages, screens and the actions NavMenuHandler.handleExtras
         * knows), built once per session unless forced.
         */
        @JvmStatic
        fun loadItems(activity: Activity, force: Boolean): Map<String, NavMenuItemData> {
            val cached = entries
            if (cached != null && !force) {
                return cached
            }
            val router = AppServices.getRouter()
            val map = LinkedHashMap<String, NavMenuItemData>()
            fun page(key: String, title: Int, fragment: Class<*>?) {
                if (fragment != null) {
                    map[key] = NavMenuItemData(ResourceStrings.getString(title), null, null, key, fragment)
                }
            }
            fun screen(key: String, title: String, activityClass: Class<*>?, extra: String? = null) {
                val intent = if (activityClass != null) Intent(activity, activityClass) else Intent()
                if (extra != null) {
                    intent.putExtra(extra, true)
                }
                map[key] = NavMenuItemData(title, intent, null, key)
            }
            page("PORTFOLIO", R.string.PORTFOLIO, router.portfolioFragment())
            page("WATCHLIST", R.string.WATCHLIST, router.quotesFragment())
            page("ORDERS_AND_TRADES", R.string.ORDERS_AND_TRADES, router.valreDexFragment())
            page("NEWS", R.string.NEWS, router.newsFragment())
            page("MARKETS", R.string.MARKETS, router.marketsFragment())
            page("TRADE_LAUNCHPAD", R.string.TOOLBOX, router.tradeLaunchpadFragment())
            screen("Notifications", ResourceStrings.getString(R.string.NOTIFICATIONS), router.fyiActivity(), "NOTIFICATION")
            screen("ACCOUNT", ResourceStrings.getString(R.string.ACCOUNT), router.accountActivity())
            screen("BUY", ResourceStrings.getString(R.string.BUY), null, "BUY_ORDER_EXPANDABLE")
            screen("SELL", ResourceStrings.getString(R.string.SELL), null, "SELL_ORDER_EXPANDABLE")
            screen("OPTIONS", ResourceStrings.getString(R.string.NAV_MENU_OPTIONS), null, "OPTIONS_EXPANDABLE")
            screen("CONVERT_CURRENCY", ResourceStrings.getString(R.string.NAV_MENU_CONVERT_CURRENCY), null, "CONVERT_EXTRA")
            screen("FEEDBACK", ResourceStrings.getString(R.string.NAV_MENU_FEEDBACK), null, "FEEDBACK")
            screen("LOGOUT", ResourceStrings.getString(R.string.NAV_MENU_LOG_OUT), null, "LOGOUT")
            entries = map
            return map
        }

        /** The drawable of a dynamic link's icon key; null: none (the entry loads the generic icon). */
        @JvmStatic
        fun getIconRes(iconKey: String?): Int? = null

        /**
         * The rows of the full menu: the header (logo, the selected account), the account's summary, the root pages and screens, the trade and help sections
         * (expandable: their entries show in a grid below them), and the footer.
         */
        @JvmStatic
        fun items(activity: Activity): List<NavMenuItem> {
            val entries = loadItems(activity, false)
            val rows = ArrayList<NavMenuItem>()
            rows.add(NavMenuGeneralItem(NavMenuItem.Type.HEADER, null))
            if (ControlFlags.isLegacyNavSupported() && !PersistentConfig.instance.isNavMenuDeprecationBannerDismissed()) {
                rows.add(NavMenuGeneralItem(NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER, null))
            }
            rows.add(AccountSummaryItem.ofSelectedAccount())
            for (key in listOf("PORTFOLIO", "WATCHLIST", "ORDERS_AND_TRADES", "NEWS", "MARKETS", "TRADE_LAUNCHPAD", "Notifications", "ACCOUNT")) {
                entries[key]?.let { rows.add(NavMenuGeneralItem(NavMenuItem.Type.BASIC_TWS, it)) }
            }
            rows.add(section(R.string.TRADE, NavMenuItem.Type.EXPANDED_TRADE))
            rows.add(section(R.string.NAV_MENU_HELP, NavMenuItem.Type.EXPANDED_HELP))
            rows.add(NavMenuGeneralItem(NavMenuItem.Type.FOOTER, entries["LOGOUT"]))
            return rows
        }

        private fun section(title: Int, expandedType: NavMenuItem.Type): NavMenuItem {
            val expanded = NavMenuGeneralItem(expandedType, null)
            return NavMenuGeneralItem(
                NavMenuItem.Type.EXPANDABLE,
                NavMenuItemData(ResourceStrings.getString(title), null, null),
                listOf(expanded)
            )
        }
    }
}
