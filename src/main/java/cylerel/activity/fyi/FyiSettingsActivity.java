package cylerel.activity.fyi;

import cylerel.activity.base.BaseSingleFragmentActivity;

/**
 * The FYI notification settings screen (the settings' MTA row opens it): shows FyiSettingsFragment,
 * which loads the user's FYI configurations from the server and saves the changes when it closes.
 */
public class FyiSettingsActivity extends BaseSingleFragmentActivity<FyiSettingsFragment> {

    @Override
    public FyiSettingsFragment createFragment() {
        return new FyiSettingsFragment();
    }
}
