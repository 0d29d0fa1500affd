package app.broker;

import android.content.Context;

/**
 * Launches from a context with an int code; reached through getSubscriptionNavigator.
 */
public interface IdLauncher {
    void launch(Context context, int code);

    /** The option wizard (its web app screen) on the params' contract. */
    default android.content.Intent createIntent(android.app.Activity activity, wizard.OptionWizardParams params) {
        return cylerel.activity.optionwizard.TwsOptionWizardWebAppActivity.getStartActivityIntent(activity, params);
    }
}
