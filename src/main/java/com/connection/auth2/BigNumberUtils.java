package com.connection.auth2;

import java.util.Arrays;

import util.BigNumber;

/** Conversions of auth numbers: unsigned bytes of a number, parsing with a given error text. */
public final class BigNumberUtils {
    private BigNumberUtils() {
    }

    /** The unsigned big-endian bytes of a BigInteger.toByteArray() result (the sign byte 0 dropped). */
    public static byte[] toBytes(byte[] twosComplement) {
        if (twosComplement.length > 1 && twosComplement[0] == 0) {
            return Arrays.copyOfRange(twosComplement, 1, twosComplement.length);
        }
        return twosComplement;
    }

    /** Parses text in the radix; a bad number throws IllegalArgumentException with errorText. */
    public static BigNumber parse(String text, int radix, String errorText) {
        try {
            return new BigNumber(text.trim(), radix);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(errorText, e);
        }
    }
}
