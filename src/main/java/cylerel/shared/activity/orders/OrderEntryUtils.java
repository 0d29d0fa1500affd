package cylerel.shared.activity.orders;

import control.Record;

import orders.OrderRulesResponse;

import util.StringUtils;
import utils.NumberUtils;

/** Order entry helpers over a contract's record and its order rules. */
public final class OrderEntryUtils {

    private OrderEntryUtils() {
    }

    /**
     * The size of the position the record holds, unsigned, with the rules' size precision (e.g.
     * "-100" gives "100"); empty when the record holds no position (none, zero or not a number).
     */
    public static String getPositionSize(Record record, OrderRulesResponse rules) {
        Double position = record != null ? NumberUtils.parseDouble(record.position()) : null;
        if (position == null || position == 0) {
            return "";
        }
        Integer precision = rules != null ? rules.getQuantityPrecision() : null;
        double size = Math.abs(position);
        return precision != null ? NumberUtils.formatDecimals(size, precision) : NumberUtils.formatDouble(size);
    }
}
