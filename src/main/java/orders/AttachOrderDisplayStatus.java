package orders;

/**
 * How an attached stop order shows: by the kind of its order type (none when there is no attached
 * stop).
 */
public enum AttachOrderDisplayStatus {
    NONE, STOP, STOP_LIMIT, TRAILING, OTHER;

    public static AttachOrderDisplayStatus fromToken(OrderTypeToken token) {
        if (OrderTypeToken.isEmpty(token)) {
            return NONE;
        }
        if (token.equals(OrderTypeToken.STOP)) {
            return STOP;
        }
        if (token.equals(OrderTypeToken.STOP_LIMIT)) {
            return STOP_LIMIT;
        }
        if (token.equals(OrderTypeToken.TRAILING_STOP) || token.equals(OrderTypeToken.TRAILING_STOP_LIMIT)) {
            return TRAILING;
        }
        return OTHER;
    }
}
