package security;

/**
 * Masks secrets (credentials, tokens) before they are logged: only the length shows.
 */
public final class SecretMasker {
    private SecretMasker() {
    }

    public static String mask(String secret) {
        if (secret == null) {
            return "null";
        }
        return "***(" + secret.length() + ")";
    }
}
