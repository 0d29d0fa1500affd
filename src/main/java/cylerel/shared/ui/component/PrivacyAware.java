package cylerel.shared.ui.component;

/**
 * A screen that knows whether privacy mode (account values masked) is on.
 */
public interface PrivacyAware {
    boolean privacyMode();
}
