package privacy;

/**
 * Masks user names for logs: the first and last characters stay, the rest become '*'.
 */
public final class UserNames {
    private UserNames() {
    }

    public static String mask(String userName) {
        return MaskUtils.mask(userName);
    }
}
