package cylerel.shared.app;

/**
 * When the trade data (executions) was last refreshed; reset() (a new login) forgets it.
 */
public class TradeDataRefresher {

    public static final TradeDataRefresher INSTANCE = new TradeDataRefresher();

    public volatile long m_lastRefresh;

    public void reset() {
        m_lastRefresh = 0;
    }
}
