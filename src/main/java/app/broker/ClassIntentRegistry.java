package app.broker;

import android.content.Context;
import android.content.Intent;

import wizard.OptionWizardParams;
import editor.TriggerEditorParams;

/**
 * Holds two class-and-intent pairs; the first takes TriggerEditorParams and the second takes
 * OptionWizardParams.
 */
public interface ClassIntentRegistry {
    Class getFirstClass();

    Intent intentForFirst(Context context, TriggerEditorParams params);

    Class getSecondClass();

    Intent intentForSecond(Context context, OptionWizardParams params);
}
