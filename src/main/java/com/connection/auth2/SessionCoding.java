package com.connection.auth2;

import java.nio.ByteBuffer;

/**
 * Packs the key and session values of a stored session token: each part as a 2-byte big-endian
 * length followed by its bytes (k first, then s). decode gives the two parts back.
 */
public final class SessionCoding {
    private SessionCoding() {
    }

    public static byte[] encode(byte[] k, byte[] s) {
        if (k.length > 0xFFFF || s.length > 0xFFFF) {
            throw new IllegalArgumentException("session value too long");
        }
        ByteBuffer b = ByteBuffer.allocate(4 + k.length + s.length);
        b.putShort((short) k.length).put(k).putShort((short) s.length).put(s);
        return b.array();
    }

    public static byte[][] decode(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        byte[] k = new byte[b.getShort() & 0xFFFF];
        b.get(k);
        byte[] s = new byte[b.getShort() & 0xFFFF];
        b.get(s);
        return new byte[][] {k, s};
    }
}
