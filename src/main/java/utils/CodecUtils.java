package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 for values kept in the settings. */
public class CodecUtils {

    private CodecUtils() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /** The Base64 text decoded, as UTF-8 text. */
    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
