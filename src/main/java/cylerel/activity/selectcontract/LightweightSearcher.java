package cylerel.activity.selectcontract;

/**
 * The local "go to symbol" search: it looks among the rows a screen already shows, not on the
 * server. The search screen is opened with the mode naming whose rows (SelectContractIntents.createLocalSearchIntent).
 */
public final class LightweightSearcher {

    public enum SearchMode {
        WATCHLIST,
        ORDERS_AND_TRADES,
        CALENDAR
    }

    private LightweightSearcher() {
    }
}
