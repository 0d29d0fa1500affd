package optionchain;

import control.ControlFlags;

/**
 * Whether option chains open the option wizard: a server feature flag, off until the server
 * sends it.
 */
public final class OptionWizardConfig {
    public static final ControlFlags.Flag OPTION_WIZARD = new ControlFlags.Flag("optionWizard");

    private OptionWizardConfig() {
    }

    public static boolean isEnabled() {
        return OPTION_WIZARD.isEnabled(false);
    }
}
