package cylerel.activity.fyi;

import android.os.Bundle;

import cylerel.shared.fyi.FyiSettingsLogic;

/**
 * Fragment which displays the FYI notification configuration option
 */
public final class FyiSettingsFragment extends BaseFyiSettingsFragment {
    @Override
    public FyiSettingsLogic createLogic(Bundle savedInstanceState) {
        // The logic receives the saved bundle so it can restore what saveState wrote.
        return new FyiSettingsLogic(this, savedInstanceState);
    }
}
