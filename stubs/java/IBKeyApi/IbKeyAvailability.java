package IBKeyApi;

import api.ApiHolder;

/**
 * Stand-in for the IB Key SDK's availability check (the SDK itself is not available): IB Key
 * can be offered for the account when the key service is enabled and a key client is installed.
 */
public final class IbKeyAvailability {
    private IbKeyAvailability() {
    }

    public static boolean isAvailable(boolean hasKeysAndServerSupport, Object accountId) {
        return hasKeysAndServerSupport && accountId != null && ApiHolder.isEnabled();
    }
}
