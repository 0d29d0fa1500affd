package com.connection.auth2;

/** Helpers on stored tokens. */
public final class TokenUtils {

    private TokenUtils() {
    }

    /** The store when it holds a token of that kind, else null. */
    public static StoredTokenData forType(StoredTokenData store, XYZSessionTokenType type) {
        return store != null && store.getType() == type ? store : null;
    }

    /** Lowercase hex of bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }
}
