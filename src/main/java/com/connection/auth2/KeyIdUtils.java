package com.connection.auth2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.BigNumber;

/** The id of a key: lowercase hex of the first 8 bytes of SHA-256 over the key's unsigned bytes. */
public final class KeyIdUtils {
    private KeyIdUtils() {
    }

    public static String fromKey(BigNumber key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(BigNumberUtils.toBytes(key.toByteArray()));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
