package com.connection.auth2;

import java.security.KeyStore;

/** The auth layer's view of the device: whether its Android key store can be used for tokens. */
public final class AuthEnvironment {
    private static volatile Boolean s_keyStoreDisabled;

    private AuthEnvironment() {
    }

    /** True when the device has no usable Android key store (checked once). */
    public static boolean isKeyStoreDisabled() {
        Boolean disabled = s_keyStoreDisabled;
        if (disabled == null) {
            boolean usable;
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                usable = true;
            } catch (Exception e) {
                usable = false;
            }
            disabled = !usable;
            s_keyStoreDisabled = disabled;
        }
        return disabled;
    }
}
