/*
 * Hosts an ImpactListFragment as the only fragment of a fullscreen screen that hides the
 * navigation menu and allows theming and wide screens. The launching intent's extras become the
 * fragment's arguments.
 */
package cylerel.impact.list;

import android.os.Bundle;

import cylerel.activity.base.BaseSingleFragmentActivity;

public final class ImpactListActivity extends BaseSingleFragmentActivity<ImpactListFragment> {
    @Override
    public ImpactListFragment createFragment() {
        ImpactListFragment result = new ImpactListFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Fullscreen is requested before the base onCreateGuarded runs, so the setting is in place
        // when the base setup starts.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
