package com.connection.auth2;

import java.util.zip.CRC32;

import util.HexCodec;

/** The checksum a stored token carries: CRC32 of the token's bytes. */
public final class TokenCodec {
    private TokenCodec() {
    }

    public static long computeChecksum(HexCodec key) {
        return computeChecksum(key.toBytes());
    }

    public static long computeChecksum(byte[] bytes) {
        CRC32 crc = new CRC32();
        if (bytes != null) {
            crc.update(bytes);
        }
        return crc.getValue();
    }
}
