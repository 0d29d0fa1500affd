package utils;

/**
 * Number texts as the server or the user write them, made ready to parse.
 */
public final class NumberTextUtils {

    private NumberTextUtils() {
    }

    /** Without grouping separators and spaces (also non-breaking), trimmed; null stays null. */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ',' && c != '\u00a0' && c != '\u202f' && !Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
