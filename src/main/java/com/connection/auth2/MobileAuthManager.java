package com.connection.auth2;

/** Keeps the auth parameters of the last login sent (the login handler sets them). */
public final class MobileAuthManager {

    private static volatile MobileAuthParams params;

    private MobileAuthManager() {
    }

    public static MobileAuthParams getParams() {
        return params;
    }

    public static void setParams(MobileAuthParams p) {
        params = p;
    }
}
