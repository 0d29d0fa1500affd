package cylerel.shared.ui.component;

/**
 * How a value is shown in privacy mode: as is, masked (e.g. "****"), or hidden.
 */
public enum PrivacyDisplayMode {
    NORMAL,
    MASK,
    HIDE
}
