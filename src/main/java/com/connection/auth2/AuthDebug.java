package com.connection.auth2;

/** Debug logging of the auth flow: on with -Dcylerel.auth.debug=true or setDebugEnabled(true). */
public final class AuthDebug {
    private static volatile boolean debugEnabled = Boolean.getBoolean("cylerel.auth.debug");

    private AuthDebug() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
