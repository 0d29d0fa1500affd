/*
 * Encrypted values travel as bytes through encrypt and decrypt, and as text through encode and
 * decode, so a stored secret is normally encode(encrypt(value, key)) and is read back with
 * decrypt(decode(text), key). Every crypto failure becomes an IllegalStateException, so callers
 * handle one unchecked type.
 */
package crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of small secrets with the host key: AES-256-GCM under SHA-256(key), a fresh 12-byte
 * IV written before the cipher text; Base64 for storing the result as text.
 */
public class CipherUtils {

    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag, so a 5-byte UTF-8 value encrypts to 12 + 5 + 16 = 33 bytes.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherUtils() {
    }

    /**
     * Hashing gives 32 bytes for a key of any length, the size AES-256 needs.
     */
    private static SecretKeySpec keyOf(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    public static byte[] encrypt(String value, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM needs a distinct IV for each encryption under one key, so a new random IV is
            // drawn on every call.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** The text back; IllegalStateException when the data was not encrypted with this key. */
    public static String decrypt(byte[] data, byte[] key) {
        // Data no longer than the IV cannot hold cipher text, so it is refused before the cipher
        // is set up.
        if (data == null || data.length <= IV_LENGTH) {
            throw new IllegalStateException("not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag; a wrong key or altered bytes fails here with a
            // GeneralSecurityException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decryption failed", e);
        }
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line, and decode must use the same flag.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
