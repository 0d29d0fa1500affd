package portfolio

import org.json.JSONObject

/**
 * The totals of one account partition (allocation) as a portfolio totals update carries them:
 * the partition's position data and its daily P&L.
 */
class Partition(private val json: JSONObject) {

    /** The partition's daily P&L, as the server formats it. */
    class Totals(private val json: JSONObject) {
        fun dailyPnl(): String? = json.optString("dailyPnl", null)

        fun dailyPnlPercent(): String? = json.optString("dailyPnlPct", null)
    }

    fun position(): PortfolioPosition2 = PortfolioPosition2(json)

    fun totals(): Totals = Totals(json)
}
