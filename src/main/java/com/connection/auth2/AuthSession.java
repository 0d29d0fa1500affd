package com.connection.auth2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import util.BigNumber;

/**
 * The auth state of the running session: the device key K of the login (local storage) and the
 * session key S the server agreed. Tokens are produced from K: HMAC-SHA256(K's bytes, "name:mask")
 * read as a positive number. Logging of the flow follows AuthDebug.
 */
public final class AuthSession {
    private static volatile PersistentStorage localStorage;
    private static volatile BigNumber sessionKey;

    private AuthSession() {
    }

    public static boolean isLogEnabled() {
        return AuthDebug.isDebugEnabled();
    }

    /** A key is held, so tokens can be produced. */
    public static boolean isActive() {
        PersistentStorage s = localStorage;
        return s != null && s.getKey() != null;
    }

    public static PersistentStorage getLocalStorage() {
        return localStorage;
    }

    public static void setLocalStorage(PersistentStorage storage) {
        localStorage = storage;
    }

    public static BigNumber getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(BigNumber key) {
        sessionKey = key;
    }

    /** Forgets K and S (logout). */
    public static void clear() {
        localStorage = null;
        sessionKey = null;
    }

    /** The token named name of the given kind; IllegalStateException without a key. */
    public static BigNumber produceToken(String name, XYZSessionTokenType type) {
        PersistentStorage s = localStorage;
        if (s == null || s.getKey() == null) {
            throw new IllegalStateException("no auth key for token " + name);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BigNumberUtils.toBytes(s.getKey().toByteArray()), "HmacSHA256"));
            byte[] out = mac.doFinal((name + ":" + type.xyzMaskId()).getBytes(StandardCharsets.UTF_8));
            return new BigNumber(1, out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("token produce failed: " + e.getMessage(), e);
        }
    }
}
