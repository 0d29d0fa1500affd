package utils;

import android.util.Base64;

/** Base64 (as in data: URLs) to bytes. */
public class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(byte[] base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
