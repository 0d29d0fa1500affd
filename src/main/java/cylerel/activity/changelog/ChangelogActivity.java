/*
 * Hosts the changelog fragment, created from an empty bundle, in a full-screen activity. It turns
 * off the nav menu and the trade launchpad and supports wide screens and theming.
 */
package cylerel.activity.changelog;

import android.os.Bundle;

import cylerel.activity.base.BaseSingleFragmentActivity;

public final class ChangelogActivity extends BaseSingleFragmentActivity<ChangelogFragment> {

    @Override
    public ChangelogFragment createFragment() {
        return ChangelogFragment.Companion.newInstance(new Bundle());
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Full-screen mode is requested before the superclass creation steps run.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
