package cylerel.shared.auth;

/**
 * The auth request kinds LoginSubscription.onAuthRequest receives.
 */
public final class AuthTypes {
    public static final int TWO_FACTOR = 1;
    public static final int SWTK = 3;
    public static final int CHALLENGE = 4;
    public static final int SECOND_FACTOR_SELECTION = 6;
    public static final int QR_CODE = 7;
    public static final int PUSH = 8;

    private AuthTypes() {
    }

    /** Every kind but the plain auth step asks the user for a second factor. */
    public static boolean isSecondFactor(int authType) {
        switch (authType) {
            case TWO_FACTOR:
            case SWTK:
            case CHALLENGE:
            case SECOND_FACTOR_SELECTION:
            case QR_CODE:
            case PUSH:
                return true;
            default:
                return false;
        }
    }
}
