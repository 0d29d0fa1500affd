package cylerel.shared.app;

/**
 * Keeps the trade data (executions) from being requested again and again: a refresh is due when
 * none was made for this session yet or the last one is older than REFRESH_INTERVAL_MS. reset()
 * (a new login) makes the next one due at once.
 */
public class TradeDataRefresher {

    public static final long REFRESH_INTERVAL_MS = 60_000L;
    public static final TradeDataRefresher INSTANCE = new TradeDataRefresher();

    public volatile long m_lastRefresh;

    public void reset() {
        m_lastRefresh = 0;
    }

    public boolean isRefreshDue(long now) {
        return m_lastRefresh == 0 || now - m_lastRefresh >= REFRESH_INTERVAL_MS;
    }

    /** Marks a refresh as made; false when it was not due (the caller skips it). */
    public synchronized boolean tryRefresh(long now) {
        if (!isRefreshDue(now)) {
            return false;
        }
        m_lastRefresh = now;
        return true;
    }
}
