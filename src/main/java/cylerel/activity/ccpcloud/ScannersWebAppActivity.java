/*
 * Shows the scanner library web app as a single-fragment screen: the fragment gets the launching
 * intent's extras as its arguments, and the screen is never a navigation root.
 */
package cylerel.activity.ccpcloud;

import cylerel.activity.webdrv.WebDrivenFragmentActivity;

/**
 * The scanner library screen (scanners kept in the cloud storage).
 */
public class ScannersWebAppActivity extends WebDrivenFragmentActivity<ScannersLibraryWebAppFragment> {

    @Override
    public ScannersLibraryWebAppFragment createFragment() {
        ScannersLibraryWebAppFragment fragment = new ScannersLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
