package bits;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Bit masks as the server sends them: hexadecimal text, bit i standing for field id i. */
public class BitUtils {

    private BitUtils() {
    }

    /** The mask of the hex text; empty for null, empty or non-hex text. */
    public static BitSet parse(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return new BitSet();
        }
        try {
            BigInteger value = new BigInteger(hex.trim(), 16);
            return BitSet.valueOf(reverse(value.toByteArray()));
        } catch (NumberFormatException e) {
            return new BitSet();
        }
    }

    /** BigInteger bytes are big-endian; BitSet.valueOf wants little-endian. */
    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    /** The set bits, lowest first. */
    public static List<Integer> toIndexes(BitSet bits) {
        List<Integer> result = new ArrayList<>();
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            result.add(i);
        }
        return result;
    }
}
