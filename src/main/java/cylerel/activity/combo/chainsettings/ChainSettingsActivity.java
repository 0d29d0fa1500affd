/*
 * Hosts ChainSettingsFragment and gives it the launching intent's extras as its arguments. Both
 * the system back key and the toolbar navigation button are routed to the fragment's saveAndExit,
 * so leaving the screen goes through the settings save path.
 */
package cylerel.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.View;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;
import cylerel.shared.ui.TwsToolbar;

import strings.ResourceStrings;

public class ChainSettingsActivity extends BaseSingleFragmentActivity
{
    /**
     * Request code that callers can pass when starting this screen for a result.
     */
    public static final int REQUEST_CHAIN_SETTINGS = 666;

    @Override
    public ChainSettingsFragment createFragment()
    {
        ChainSettingsFragment f = new ChainSettingsFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onBackPressed()
    {
        // The cast relies on fragment() returning the instance built by createFragment.
        ChainSettingsFragment f = (ChainSettingsFragment)fragment();
        // super.onBackPressed is not called, so closing the screen is left to the fragment's
        // saveAndExit.
        f.saveAndExit();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(ResourceStrings.getString(R.string.SETTINGS));
        // The toolbar's navigation button reuses onBackPressed, so it takes the same save-and-exit
        // path as the back key.
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

}
