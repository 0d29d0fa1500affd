package cylerel.shared.util;

import android.app.Activity;

import cylerel.shared.ui.component.PrivacyAware;

public abstract class ActivityPrivacyUtils {
    /**
     * Checks if activity is in privacy mode.
     *
     * @param currentActivity activity to check
     * @return {@code true} if {@code currentActivity} is a {@link PrivacyAware} in privacy mode, {@code false} otherwise
     */
    public static boolean isPrivacyModeOn(Activity currentActivity) {
        // A null activity yields false, because instanceof is false for null.
        return currentActivity instanceof PrivacyAware && ((PrivacyAware) currentActivity).privacyMode();
    }
}
