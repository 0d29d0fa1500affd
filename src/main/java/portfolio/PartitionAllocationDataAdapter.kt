package portfolio

/**
 * The values a partition's data offers to the screens that show totals, by the key they travel
 * under; a listener of the totals names the ones it needs.
 */
enum class PartitionAllocationDataAdapter(val key: String) {
    /** The daily P&L as a plain number. */
    UNFORMATTED_DAILY_PNL("dailyPnlRaw"),

    /** The daily P&L in percent. */
    DAILY_PNL_PCT("dailyPnlPct"),

    /** The account's net liquidation value, total cash, buying power and daily P&L, as the server formats them. */
    NET_LIQUIDATION("netLiquidation"),
    TOTAL_CASH("totalCash"),
    BUYING_POWER("buyingPower"),
    DAILY_PNL("dailyPnl");

    fun data(position: PortfolioPosition2): String? = position.value(key)

    companion object {
        /** What the order conditions' daily P&L cells need. */
        @JvmField
        val ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS: Set<PartitionAllocationDataAdapter> =
            setOf(UNFORMATTED_DAILY_PNL, DAILY_PNL_PCT)

        /** What the navigation menu's account summary shows. */
        @JvmField
        val ACCOUNT_SUMMARY_FLAGS: Set<PartitionAllocationDataAdapter> =
            setOf(NET_LIQUIDATION, BUYING_POWER, TOTAL_CASH, DAILY_PNL)
    }
}
