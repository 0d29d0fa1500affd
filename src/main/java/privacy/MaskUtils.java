package privacy;

/**
 * Masks personal values for logs: the first and last characters stay, the rest become '*'.
 * Values of up to two characters are masked whole.
 */
public final class MaskUtils {
    private MaskUtils() {
    }

    public static String mask(String value) {
        if (value == null) {
            return "null";
        }
        int n = value.length();
        if (n <= 2) {
            return "**".substring(0, n);
        }
        StringBuilder sb = new StringBuilder(n);
        sb.append(value.charAt(0));
        for (int i = 1; i < n - 1; i++) {
            sb.append('*');
        }
        sb.append(value.charAt(n - 1));
        return sb.toString();
    }
}
