package cylerel.impact.explore

/**
 * The "top" lists of the explore pages (markets web app) that the app fetches for the web app:
 * each is asked for with the message action actionName() ("get_<list>").
 */
enum class ExploreTopDialects(private val listName: String) {
    TOP_MARKET_MOVERS("top_market_movers"),
    IPOS("ipos"),
    MOST_ACTIVE_OPTIONS("most_active_options"),
    TOP_TRADE_VOLUME("top_trade_volume");

    fun actionName(): String = "get_$listName"
}
