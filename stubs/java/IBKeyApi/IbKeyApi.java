package IBKeyApi;

/**
 * Stand-in for the IB Key SDK's static helpers (the SDK itself is not available).
 */
public final class IbKeyApi {
    private IbKeyApi() {
    }

    /** Whether IB Key is activated for the account; false without a client. */
    public static boolean checkActivated(IBKeyClient api, Object accountId) {
        return api != null && api.isActivated(accountId == null ? null : String.valueOf(accountId));
    }
}
