package cylerel.activity.tradelaunchpad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppFragment;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppSubscription;
import cylerel.activity.ccpcloud.ScannersWebAppActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import strings.ResourceStrings;

/** From the start: the drawer's Toolbox opens the trade launchpad page, whose Advanced Scanner tool opens the scanner library. */
@RunWith(RobolectricTestRunner.class)
public class TradeLaunchpadFromStartTest extends FromStartServerTest {
    @Test
    public void advancedScannerOpensTheScannerWebApp() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().tradeLaunchpadFragment());
        FromStart.tap(launchpad, ResourceStrings.getString(R.string.TOOLBOX_ADVANCED_SCANNER));
        ScannersWebAppActivity screen = FromStart.open(launchpad, ScannersWebAppActivity.class);
        ScannersLibraryWebAppFragment scanners = FromStart.waitFor("the scanner library web app", screen::fragment);
        FromStart.waitFor("the scanner library shown", () -> scanners.isResumed() && scanners.getView().isShown());
        assertTrue(String.valueOf(scanners.getSubscription()), scanners.getSubscription() instanceof ScannersLibraryWebAppSubscription);
    }
}
