package cylerel.activity.navmenu

/**
 * The transfers section of the navigation menu: the transfer links; withCurrency adds the currency
 * conversion entry before them.
 */
class TransfersMenuHelper(private val withCurrency: Boolean) : NavMenuLinksHelper() {
    override fun linkKeys(): List<String> = if (withCurrency) listOf("CONVERT_CURRENCY") else emptyList()
}
