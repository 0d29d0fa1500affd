package keys;

import java.security.SecureRandom;

/** Makes the random key the session encrypts its stored tokens with. */
public final class KeyGenerator {

    public static final int KEY_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyGenerator() {
    }

    /** A new random 256-bit key. */
    public static byte[] generate() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return key;
    }
}
