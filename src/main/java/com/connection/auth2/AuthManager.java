package com.connection.auth2;

/** Holds the device's secure token store: the stored token a login may present (null when none). */
public final class AuthManager {

    private static volatile StoredTokenData secureStore;

    private AuthManager() {
    }

    public static StoredTokenData getSecureStore() {
        StoredTokenData s = secureStore;
        return s != null && !s.isExpired() ? s : null;
    }

    public static void setSecureStore(StoredTokenData store) {
        secureStore = store;
    }
}
