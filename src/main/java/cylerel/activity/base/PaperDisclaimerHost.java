package cylerel.activity.base;

import app.login.TwsPlatform;

/**
 * Disclaimer display & control
 */
public interface PaperDisclaimerHost {

    /**
     * Shows the paper account disclaimer dialog if needed.
     */
    void showPaperAccountDisclaimerDialogIfNeeded();

    /**
     * Gives the platform instance that goes with the disclaimer check.
     */
    TwsPlatform service();
}
