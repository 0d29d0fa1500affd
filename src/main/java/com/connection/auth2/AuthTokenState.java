package com.connection.auth2;

/** Whether the server has accepted the session's token in this session (set on login, cleared on logout). */
public final class AuthTokenState {
    private static volatile boolean validated;

    private AuthTokenState() {
    }

    public static boolean isValidated() {
        return validated;
    }

    public static void setValidated(boolean value) {
        validated = value;
    }
}
