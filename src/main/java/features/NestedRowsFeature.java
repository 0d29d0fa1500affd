package features;

/**
 * Whether expanded table rows show their nested (child) rows. Off until the app turns it on.
 */
public final class NestedRowsFeature {

    private static volatile boolean s_enabled;

    private NestedRowsFeature() {
    }

    public static boolean isEnabled() {
        return s_enabled;
    }

    public static void setEnabled(boolean enabled) {
        s_enabled = enabled;
    }
}
