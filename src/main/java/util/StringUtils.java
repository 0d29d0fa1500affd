package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import utils.TokenList;
import utils.ValueList;

/**
 * Null-safe string, value and equality helpers used all over the app.
 * Integer.MAX_VALUE marks an unset int (as the server sends it).
 */
public class StringUtils {

    public static final int UNSET_INT = Integer.MAX_VALUE;

    protected StringUtils() {
    }

    // ---- emptiness ----

    /** True for null, an empty CharSequence, collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNullOrEmpty(Object o) {
        return isEmpty(o);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasValue(CharSequence s) {
        return !isBlank(s);
    }

    /** Missing or an empty text (callers pass JSON optString values, where a missing key reads ""). */
    public static boolean isNull(Object o) {
        return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0);
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }

    /** An origin counts as empty when missing or when its text form is empty. */
    public static boolean isEmptyOrigin(Object origin) {
        return origin == null || isBlank(origin.toString());
    }

    /** True when any of the given position values is set (not empty and not zero). */
    public static boolean hasPositions(Object... positions) {
        if (positions == null) {
            return false;
        }
        for (Object p : positions) {
            if (p == null) {
                continue;
            }
            if (p instanceof Number) {
                double d = ((Number) p).doubleValue();
                if (d != 0 && d != Double.MAX_VALUE && !Double.isNaN(d)) {
                    return true;
                }
            } else if (isNotBlank(p.toString())) {
                return true;
            }
        }
        return false;
    }

    /** A validation message of null or empty means the validation passed. */
    public static boolean isValidationPassed(String validationMessage) {
        return isEmpty(validationMessage);
    }

    // ---- null replacement / conversion ----

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String notNull(String s) {
        return nullToEmpty(s);
    }

    public static String nonNull(String s) {
        return nullToEmpty(s);
    }

    public static String emptyIfNull(String s) {
        return nullToEmpty(s);
    }

    public static String orEmpty(String s) {
        return nullToEmpty(s);
    }

    public static String safeString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String stringOf(Object o) {
        return o == null ? null : o.toString();
    }

    public static String asString(Object o) {
        return stringOf(o);
    }

    public static String asText(Object o) {
        return stringOf(o);
    }

    public static String valueOf(Object o) {
        return stringOf(o);
    }

    public static Long emptyLong() {
        return 0L;
    }

    /** Trimmed text, empty for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** Number text without spaces and grouping separators, ready to parse. */
    public static String normalizeNumber(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().replace(" ", "").replace("\u00a0", "").replace(",", "");
    }

    public static char parseChar(String s) {
        return isEmpty(s) ? 0 : s.charAt(0);
    }

    public static char firstChar(String s) {
        return parseChar(s);
    }

    public static String toUpperCaseFirst(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /** Formats an amount with two decimals and grouping; text that is not a number is returned as is. */
    public static String formatAmount(Object amount) {
        if (amount == null) {
            return "";
        }
        try {
            BigDecimal value = amount instanceof Number ? new BigDecimal(amount.toString()) : new BigDecimal(normalizeNumber(amount.toString()));
            return String.format(Locale.US, "%,.2f", value);
        } catch (NumberFormatException e) {
            return amount.toString();
        }
    }

    /** Text for the log: shortened to maxLength characters when a positive limit is given. */
    public static String formatForLog(String text, int maxLength) {
        if (text == null) {
            return "null";
        }
        if (maxLength > 0 && text.length() > maxLength) {
            return text.substring(0, maxLength) + "...(" + text.length() + ")";
        }
        return text;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object p : parts) {
                sb.append(p);
            }
        }
        return sb.toString();
    }

    // ---- equality ----

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean notEquals(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean sameString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalKeys(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalValues(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSame(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameAccount(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** True when the account id names the given account (compared with the account's text form). */
    public static boolean matchesAccount(String accountId, Object account) {
        return accountId != null && account != null && accountId.equals(account.toString());
    }

    /** Two values are compatible when they are the same value. */
    public static boolean areCompatible(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualInt(int a, Integer b) {
        return b != null && a == b;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    // ---- numbers ----

    public static boolean isUnset(Integer value) {
        return value == null || value == UNSET_INT;
    }

    public static boolean isUnsetId(int id) {
        return id == 0;
    }

    public static boolean isValidId(int id) {
        return id > 0 && id != UNSET_INT;
    }

    /** A long id (e.g. an order id) is valid when positive and not the unset marker. */
    public static boolean isValidId(long id) {
        return id > 0 && id != UNSET_INT && id != Long.MAX_VALUE;
    }

    public static boolean isZero(int value) {
        return value == 0;
    }

    public static boolean isPositive(int value) {
        return value > 0;
    }

    public static boolean isFalse(boolean value) {
        return !value;
    }

    // ---- splitting ----

    public static ValueList<String> split(String s, String separator) {
        return split(s, separator, false);
    }

    /** Splits on the literal separator; with trim each part is trimmed. Null or empty text gives an empty list. */
    public static ValueList<String> split(String s, String separator, boolean trim) {
        ValueList<String> result = new ValueList<>();
        if (isEmpty(s)) {
            return result;
        }
        if (isEmpty(separator)) {
            result.add(trim ? s.trim() : s);
            return result;
        }
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) >= 0) {
            String part = s.substring(start, idx);
            result.add(trim ? part.trim() : part);
            start = idx + separator.length();
        }
        String last = s.substring(start);
        result.add(trim ? last.trim() : last);
        return result;
    }

    public static TokenList tokenize(String s, String separator) {
        return new TokenList(split(s, separator));
    }

    // ---- misc ----

    /** SHA-256 of the salt followed by the text, as lower-case hex. */
    public static String hash(String text, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (salt != null) {
                md.update(salt);
            }
            byte[] digest = md.digest(nullToEmpty(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
