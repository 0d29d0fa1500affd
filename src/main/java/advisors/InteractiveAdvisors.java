package advisors;

import android.app.Activity;

import navigation.AccountNavigator;

/**
 * Interactive Advisors (the managed-portfolio offer of the portal): the navigation menu's item
 * opens its portal page.
 */
public final class InteractiveAdvisors {
    public static final String ACCOUNT_ACTION = "interactive_advisors";

    private InteractiveAdvisors() {
    }

    public static boolean open(Activity activity) {
        return AccountNavigator.openAccountAction(activity, ACCOUNT_ACTION);
    }
}
