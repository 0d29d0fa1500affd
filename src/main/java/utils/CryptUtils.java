package utils;

/** One-way coding of names that go to the server's storage (file names). */
public class CryptUtils {

    private CryptUtils() {
    }

    /** SHA-256 of the name, lower-case hex; null for null. */
    public static String encryptName(String name) {
        return name == null ? null : JsonUtils.encrypt(name);
    }
}
