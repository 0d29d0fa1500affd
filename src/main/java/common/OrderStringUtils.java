/*
 * Static null-tolerant helpers for strings and values, with a private constructor. Several methods
 * are aliases that answer the same.
 */
package common;

import java.util.Objects;

/** Null-safe text and value checks of the order screens. */
public class OrderStringUtils {

    private OrderStringUtils() {
    }

    /**
     * Null and the empty string both count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNonEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Same text ignoring case and surrounding spaces. */
    public static boolean isSameText(String a, String b) {
        // Two nulls match, and a single null never matches; otherwise " Buy " and "buy" match
        // after trimming and ignoring case.
        if (a == null || b == null) {
            return a == b;
        }
        return a.trim().equalsIgnoreCase(b.trim());
    }
}
