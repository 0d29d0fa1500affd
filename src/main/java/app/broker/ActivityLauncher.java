package app.broker;

import android.app.Activity;
import android.content.Intent;

import app.contract.SecType;

import cylerel.shared.selectcontract.RedirectTarget;
import cylerel.shared.util.SelectContractIntents;

/**
 * Launches from an Activity with one string argument; a plain Context is not accepted.
 */
public interface ActivityLauncher {
    void launch(Activity activity, String arg);

    /** The contract search for option trading: it lists only contracts that have options. */
    static Intent createOptionChainIntent(Activity activity) {
        return SelectContractIntents.createDerivativeSearchIntent(activity, RedirectTarget.DEFAULT, SecType.OPTIONS);
    }

    /** The options entry of the navigation menu: the option contract search. */
    static Intent createOptionsIntent(Activity activity) {
        return createOptionChainIntent(activity);
    }

    /** A new search from the option chain screen. */
    static Intent createStartIntent(Activity activity) {
        return createOptionChainIntent(activity);
    }

    /** A new search from the option combo (web) screen. */
    static Intent createSearchIntent(Activity activity) {
        return createOptionChainIntent(activity);
    }

    /** The option contract search for the option wizard, under the given screen title. */
    static Intent createOptionWizardIntent(Activity activity, String title) {
        Intent intent = createOptionChainIntent(activity);
        intent.putExtra("cylerel.selectcontract.title", title);
        return intent;
    }
}
