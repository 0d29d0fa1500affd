package cylerel.activity.tradelaunchpad;

import control.Record;
import util.StringUtils;

/**
 * The change text of a contract in the trade launch lists: the day's change, then its percentage
 * in brackets ("+1.25 (+0.66%)"); either part alone when only one is known, empty when neither is.
 */
public final class TradeLaunchText {

    private TradeLaunchText() {
    }

    public static String buildText(Record record) {
        if (record == null) {
            return "";
        }
        String change = record.getChangeText();
        String percent = record.getChangeValue();
        boolean hasChange = StringUtils.isNotEmpty(change);
        boolean hasPercent = StringUtils.isNotEmpty(percent);
        if (hasChange && hasPercent) {
            return change + " (" + percent + ")";
        }
        return hasChange ? change : hasPercent ? percent : "";
    }
}
