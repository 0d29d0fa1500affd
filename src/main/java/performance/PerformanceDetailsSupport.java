package performance;

/**
 * Whether a contract's performance details (profit/loss profile) can be shown: they are computed
 * from live prices, so only with real-time ("R") or delayed ("D") market data.
 */
public final class PerformanceDetailsSupport {

    private PerformanceDetailsSupport() {
    }

    public static boolean isAvailable(String marketDataStatus) {
        return "R".equals(marketDataStatus) || "D".equals(marketDataStatus);
    }
}
