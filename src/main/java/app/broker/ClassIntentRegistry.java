package app.broker;

import android.content.Context;
import android.content.Intent;

import wizard.OptionWizardParams;
import options.OptionChainParams;

/**
 * Holds two class-and-intent pairs; the first takes OptionChainParams and the second takes
 * OptionWizardParams.
 */
public interface ClassIntentRegistry {
    Class getFirstClass();

    Intent intentForFirst(Context context, OptionChainParams params);

    Class getSecondClass();

    Intent intentForSecond(Context context, OptionWizardParams params);
}
