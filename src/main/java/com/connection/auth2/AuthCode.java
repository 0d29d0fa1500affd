package com.connection.auth2;

/**
 * Which stored credentials a reset clears, as bits: 1 primary token, 2 session token, 4 secondary
 * token, 8 cached tokens; ALL is every bit. DEFAULT (0) means the usual reset (all).
 */
public enum AuthCode {
    DEFAULT(0), PRIMARY(1), SESSION(2), SECONDARY(4), CACHE(8), ALL(15);

    private final int code;

    AuthCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static boolean isAll(int code) {
        return (code & ALL.code) == ALL.code;
    }

    public static boolean isPrimary(int code) {
        return (code & PRIMARY.code) != 0;
    }

    public static boolean isSession(int code) {
        return (code & SESSION.code) != 0;
    }

    public static boolean isSecondary(int code) {
        return (code & SECONDARY.code) != 0;
    }

    public static boolean isCache(int code) {
        return (code & CACHE.code) != 0;
    }
}
