package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * How user names are kept in the settings: not as plain text but transformed (a symmetric byte
 * transform, so transform(transform(x)) == x) and Base64-coded.
 */
public class StringCodec {

    private static final int MASK = 0x5A;

    private StringCodec() {
    }

    /** The symmetric transform: applying it twice gives the input back. ASCII stays ASCII. */
    public static byte[] transform(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ MASK);
        }
        return out;
    }

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(transform(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** The stored value read back; null for null or text that is not an encoded value. */
    public static String decode(String stored) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            return new String(transform(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Login names and keys are compared trimmed; null becomes "". */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
