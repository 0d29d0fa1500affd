package utils;

/** Building text from parts. */
public class TextUtils {

    private TextUtils() {
    }

    /** The parts one after the other (null written as "null"). */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    /** a + separator + b, or just the non-empty one when the other is empty. */
    public static String joinWith(String a, String separator, String b) {
        boolean hasA = a != null && !a.isEmpty();
        boolean hasB = b != null && !b.isEmpty();
        if (hasA && hasB) {
            return a + separator + b;
        }
        return hasA ? a : (hasB ? b : "");
    }

    /** The value when it is not empty, else the fallback. */
    public static String orDefault(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }
}
