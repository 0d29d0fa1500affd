package util;

import java.math.BigInteger;

/** An arbitrary-size integer as the auth protocol uses it (keys, session values, challenge numbers). */
public class BigNumber extends BigInteger {

    public BigNumber(String value, int radix) {
        super(value, radix);
    }

    public BigNumber(String value) {
        super(value);
    }

    /** From big-endian two's-complement bytes (BigInteger.toByteArray form). */
    public BigNumber(byte[] bytes) {
        super(bytes);
    }

    /** From a sign (1, 0, -1) and big-endian magnitude bytes. */
    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public static BigNumber of(BigInteger value) {
        return value instanceof BigNumber ? (BigNumber) value : new BigNumber(value.toByteArray());
    }
}
