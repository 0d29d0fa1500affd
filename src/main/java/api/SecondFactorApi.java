package api;

/**
 * The second factor challenge shown to the user while logging in.
 */
public final class SecondFactorApi {
    private SecondFactorApi() {
    }

    /** A challenge: the code to answer, and how long it is valid (0 when it does not expire). */
    public static class Challenge {
        public final String code;
        public final long expiresAtMillis;

        public Challenge(String code, long expiresAtMillis) {
            this.code = code;
            this.expiresAtMillis = expiresAtMillis;
        }

        public String getCode() {
            return code;
        }

        public boolean isExpired(long nowMillis) {
            return expiresAtMillis > 0 && nowMillis >= expiresAtMillis;
        }
    }
}
