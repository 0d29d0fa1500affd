package cylerel.shared.app;

/**
 * How the login shows its progress: the extended progress (steps and links under the progress
 * bar) is shown when the platform has the "extended_login_progress" feature on.
 */
public class LoginProgressConfig {

    public static final String FEATURE_ID = "extended_login_progress";

    public static boolean useExtendedProgress() {
        return BaseTwsPlatform.isFeatureEnabled(FEATURE_ID);
    }
}
