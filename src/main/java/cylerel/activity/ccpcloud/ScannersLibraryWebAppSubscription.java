/*
 * Runs the library web app in scanner mode. Its requests always carry the SCANNERS mode and the
 * current library tab, and scan results are wrapped in a ScannerResultsAction that points back to
 * this subscription. Back presses go to the hosting fragment, and detaching clears the scanner
 * flag. Scanner requests are submitted only while the PIN-required setting is enabled.
 */
package cylerel.activity.ccpcloud;

import control.Control;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import scanner.ScanResponse;

import webdrv.WebCommand;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription
{
    public boolean scannerFlag;

    public ScannersLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setScannerFlag(boolean flag) {
        scannerFlag = flag;
    }

    public boolean getScannerFlag() {
        return scannerFlag;
    }

    @Override
    public WebCommand createWebAppRequest() {
        return new ScannersLibraryWebAppRequest(libraryTab, WebAppMode.SCANNERS);
    }

    @Override
    public void onBackPressed(BaseActivity activity) {
        ActivityFeatures f = getActivityFeatures();
        // When the features are not this fragment type, the back press is ignored.
        if (f instanceof ScannersLibraryWebAppFragment) {
            ScannersLibraryWebAppFragment fragment = (ScannersLibraryWebAppFragment) f;
            // Below the navigation root, the superclass handles back. At the root, the web app is
            // finished instead.
            if (!fragment.isNavigationRoot()) {
                super.onBackPressed(activity);
            } else {
                fragment.onFinishWebApp();
            }
        }
    }

    @Override
    public void onDetachReset() {
        // The detaching flag and the cleared scanner flag are set before the superclass reset
        // runs.
        detaching = true;
        scannerFlag = false;
        super.onDetachReset();
    }

    @Override
    public StatefulSubscriptionActivity.ActionState createScannerAction(ScanResponse result) {
        return new ScannerResultsAction(this, result);
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppSubscription";
    }

    @Override
    public void sendScannerRequest(String id, String json, boolean subscribe, String snapshot) {
        // If the PIN-required setting is off, nothing is sent. The json argument is not passed on.
        if (Control.getInstance().pinRequired().isEnabled()) {
            submitScannerRequest(id, subscribe, snapshot);
        }
    }
}
