package com.connection.auth2;

import java.nio.ByteBuffer;

/**
 * A token encrypted with the device key: the cipher bytes and a hash of the plain token (to check
 * the decryption). fromBytes/getBytes give the stored form: 4-byte hash length, hash, cipher bytes.
 */
public class EncryptedToken {

    private final byte[] data;
    private final byte[] hash;

    public EncryptedToken(byte[] data, byte[] hash) {
        this.data = data == null ? new byte[0] : data.clone();
        this.hash = hash == null ? new byte[0] : hash.clone();
    }

    public static EncryptedToken fromBytes(byte[] stored) {
        ByteBuffer b = ByteBuffer.wrap(stored);
        int n = b.getInt();
        if (n < 0 || n > b.remaining()) {
            throw new IllegalArgumentException("bad encrypted token");
        }
        byte[] hash = new byte[n];
        b.get(hash);
        byte[] data = new byte[b.remaining()];
        b.get(data);
        return new EncryptedToken(data, hash);
    }

    public byte[] getData() {
        return data.clone();
    }

    public byte[] getHash() {
        return hash.clone();
    }

    /** The stored form. */
    public byte[] getBytes() {
        return ByteBuffer.allocate(4 + hash.length + data.length).putInt(hash.length).put(hash).put(data).array();
    }
}
