package control;

import java.util.List;

import fields.FieldIds;
import fields.FieldSet;

/** Rules about accounts and market-data permissions the order screens share. */
public final class AccountUtils {

    /** The fields a one-off snapshot asks for. */
    public static final FieldSet SNAPSHOT_FIELDS = new FieldSet(FieldIds.BID, FieldIds.ASK, FieldIds.LAST, FieldIds.BID_SIZE,
            FieldIds.ASK_SIZE, FieldIds.LAST_SIZE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT, FieldIds.MARKET_DATA_STATUS);

    /** Market-data status codes (MARKET_DATA_STATUS / MARKET_DATA_AVAILABILITY): R real time, D delayed, S snapshot only, N none. */
    public static final String REALTIME = "R";
    public static final String DELAYED = "D";
    public static final String SNAPSHOT = "S";
    public static final String NONE = "N";

    private AccountUtils() {
    }

    public static boolean isSnapshotOnly(String marketDataStatus) {
        return marketDataStatus != null && marketDataStatus.startsWith(SNAPSHOT);
    }

    /** The status says real-time market data. */
    public static boolean hasMarketData(String marketDataStatus) {
        return marketDataStatus != null && marketDataStatus.startsWith(REALTIME);
    }

    /** The status says delayed market data. */
    public static boolean hasDelayedData(String marketDataStatus) {
        return marketDataStatus != null && marketDataStatus.startsWith(DELAYED);
    }

    /** A real account code (not empty, not the "all accounts" or "default" placeholders). */
    public static boolean isValidAccount(String accountCode) {
        return accountCode != null && !accountCode.trim().isEmpty() && !"All".equalsIgnoreCase(accountCode)
                && !"DEFAULT".equals(accountCode);
    }

    /** More than one real account. */
    public static boolean isMultiAccount(List accounts) {
        int n = 0;
        if (accounts != null) {
            for (Object a : accounts) {
                if (a != null && isValidAccount(a.toString())) {
                    n++;
                }
            }
        }
        return n > 1;
    }

    /** Price caps apply to stocks, options and futures orders. */
    public static boolean supportsPriceCap(String secType) {
        return "STK".equals(secType) || "OPT".equals(secType) || "FUT".equals(secType);
    }

    /**
     * The default account's book trader can trade on the exchange: a named exchange it routes to
     * directly (not SMART routing).
     */
    public static boolean isDefaultAccount(String exchange) {
        return supportsExchange(exchange);
    }

    /** A primary exchange that can be routed to directly (any named one but SMART). */
    public static boolean supportsExchange(String exchange) {
        return exchange != null && !exchange.isEmpty() && !"SMART".equals(exchange);
    }
}
