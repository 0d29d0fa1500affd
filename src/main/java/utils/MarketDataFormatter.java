package utils;

import control.Control;
import control.UpdateIntervals;
import fields.FieldIds;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Market data of a contract looked up for the order screens. */
public final class MarketDataFormatter {
    private MarketDataFormatter() {
    }

    /**
     * Asks for a one-off snapshot of the contract and hands its time zone id to the callback when
     * the snapshot carries one (TimeZoneResolver falls back to the device's zone on its timeout).
     */
    public static void resolveTimeZone(String conidEx, Function1<String, Unit> callback) {
        Control.getInstance().requestSnapshot(conidEx, record -> {
            String timeZone = record == null ? null : record.getString(FieldIds.TIME_ZONE);
            if (timeZone != null && !timeZone.isEmpty()) {
                callback.invoke(timeZone);
            }
        }, UpdateIntervals.SNAPSHOT);
    }

    /** The symbol a contract is shown under in a quote row: its symbol, else its local symbol. */
    public static String tickerSymbol(control.Record record) {
        String symbol = record.symbol();
        return util.StringUtils.isNotEmpty(symbol) ? symbol : record.localSymbol();
    }
}
