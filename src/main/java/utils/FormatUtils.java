package utils;

/**
 * Number text helpers of the order fields.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** The text without grouping separators (commas, apostrophes, spaces, no-break spaces): "1,234 5" gives "12345". */
    public static String stripSeparators(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ',' && c != '\'' && c != ' ' && c != '\u00a0' && c != '\u202f') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
