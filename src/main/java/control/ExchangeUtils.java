package control;

/** Exchange names as the screens use them. */
public final class ExchangeUtils {
    private ExchangeUtils() {
    }

    /** The exchange code (trimmed) when there is one, else the fallback. */
    public static String resolve(String exchange, String fallback) {
        return exchange == null || exchange.trim().isEmpty() ? fallback : exchange.trim();
    }
}
