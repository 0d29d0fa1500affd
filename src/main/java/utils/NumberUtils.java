package utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Parsing and formatting of numbers shown in the UI (US format: '.' decimal, ',' grouping). */
public class NumberUtils {

    private NumberUtils() {
    }

    /** Grouped, up to 8 decimals, no trailing zeros ("1,234.5"). */
    public static DecimalFormat newDecimalFormat() {
        DecimalFormat df = new DecimalFormat("#,##0.########", DecimalFormatSymbols.getInstance(Locale.US));
        df.setParseBigDecimal(true);
        return df;
    }

    public static DecimalFormat createDecimalFormat() {
        return newDecimalFormat();
    }

    /** The value in the format; null format means the default one. */
    public static String format(double value, DecimalFormat format) {
        return (format != null ? format : newDecimalFormat()).format(value);
    }

    public static String format(Double value, DecimalFormat format) {
        return value == null ? "" : format(value.doubleValue(), format);
    }

    public static String formatDouble(Double value) {
        return format(value, null);
    }

    /** Exactly the given number of decimals, grouped. */
    public static String formatDecimals(Double value, int decimals) {
        if (value == null) {
            return "";
        }
        DecimalFormat df = newDecimalFormat();
        df.setMinimumFractionDigits(Math.max(0, decimals));
        df.setMaximumFractionDigits(Math.max(0, decimals));
        return df.format(value);
    }

    /** The plain text of the value without a needless ".0" ("2", "2.5"), null for null. */
    public static String toStringOrNull(Number value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    public static String doubleToString(Double value) {
        return toStringOrNull(value);
    }

    /** The number in the text (grouping, spaces ignored), or null when there is none. */
    public static Double parseDoubleOrNull(String text) {
        if (text == null) {
            return null;
        }
        String clean = text.trim().replace(",", "").replace(" ", "").replace("\u00a0", "");
        if (clean.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double parseDouble(String text) {
        return parseDoubleOrNull(text);
    }

    public static Double parseNumber(String text) {
        return parseDoubleOrNull(text);
    }

    public static boolean isNumeric(String text) {
        return parseDoubleOrNull(text) != null;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
