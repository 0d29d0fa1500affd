package cylerel.activity.navmenu

/**
 * The trade section of the navigation menu: the order and conversion entries, then the links of
 * the "trade" group.
 */
class TradeMenuHelper : NavMenuLinksHelper() {

    override fun linkKeys(): List<String> = listOf("BUY", "SELL", "OPTIONS", "CONVERT_CURRENCY")

    /** The changelog is being opened from the menu: the section's links are asked for again. */
    fun showChangelogMenu() {
        refresh()
    }
}
