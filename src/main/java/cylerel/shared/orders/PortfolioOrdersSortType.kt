package cylerel.shared.orders

/**
 * The orders of the portfolio's orders list can be sorted by. The code name is what the setting
 * stores.
 */
enum class PortfolioOrdersSortType(private val codeName: String) {
    MOST_RECENT("most_recent"),
    BUYS_SELLS("buys_sells"),
    SELLS_BUYS("sells_buys"),
    ALPHABETICAL_SYMBOL("symbol_az"),
    ALPHABETICAL_SYMBOL_REVERSED("symbol_za"),
    ORDER_STATUS("order_status");

    fun codeName(): String = codeName

    companion object {
        /** The type stored under the code name; MOST_RECENT for an unknown one. */
        @JvmStatic
        fun getByCodeName(codeName: String?): PortfolioOrdersSortType =
            values().firstOrNull { it.codeName == codeName } ?: MOST_RECENT
    }
}
