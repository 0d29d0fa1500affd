package cylerel.shared.chart;

import java.util.List;
import java.util.Locale;

import control.ContractInfo;
import util.StringUtils;

/**
 * Maps chart configuration between its forms: the chart-options key sent with a request (from a
 * contract's chart key, symbol or sec type), the resolution of a list of time frames, and the
 * text shown for a period code such as "5m" or "1d".
 */
public final class ChartConfigMapper {
    private ChartConfigMapper() {
    }

    /** The chart-options key for a contract's chart key; null when there is none. */
    public static String map(String chartKey) {
        return StringUtils.isEmpty(chartKey) ? null : chartKey.trim().toUpperCase(Locale.US);
    }

    public static String mapFor(String symbol) {
        return map(symbol);
    }

    public static String forSecType(String secType) {
        return map(secType);
    }

    public static String toRequestKey(String bitmapKey) {
        return map(bitmapKey);
    }

    /** All time frames selected: the request spans the longest, which is listed last. */
    public static String toTimePeriod(List<String> timeFrames) {
        return timeFrames == null || timeFrames.isEmpty() ? null : timeFrames.get(timeFrames.size() - 1);
    }

    /** Some time frames selected: the request takes the first of them. */
    public static String toPeriod(List<String> timeFrames) {
        return timeFrames == null || timeFrames.isEmpty() ? null : timeFrames.get(0);
    }

    /** A chart can be drawn unless the record restricts it. */
    public static boolean supportsChart(ContractInfo record) {
        return record != null && !Boolean.TRUE.equals(record.restrictChart());
    }

    /** A contract whose record restricts the chart shows the chart disclaimer instead. */
    public static boolean needsChartDisclaimer(ContractInfo record) {
        return record != null && Boolean.TRUE.equals(record.restrictChart());
    }

    /** "1m" gives "1 month" (chart.ChartSettings' periods), "1h" "1 hour", "2d" "2 days"; other text is shown as it is. */
    public static String toDisplayText(String period) {
        if (StringUtils.isEmpty(period) || period.length() < 2) {
            return period;
        }
        String number = period.substring(0, period.length() - 1);
        for (int i = 0; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                return period;
            }
        }
        boolean plural = !"1".equals(number);
        String unit;
        switch (period.charAt(period.length() - 1)) {
            case 's': unit = "sec"; break;
            case 'h': unit = plural ? "hours" : "hour"; break;
            case 'd': unit = plural ? "days" : "day"; break;
            case 'w': unit = plural ? "weeks" : "week"; break;
            case 'm':
            case 'M': unit = plural ? "months" : "month"; break;
            case 'y': unit = plural ? "years" : "year"; break;
            default: return period;
        }
        return number + " " + unit;
    }
}
