package cylerel.activity.tradelaunchpad;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppFragment;
import cylerel.activity.ccpcloud.ScannersLibraryWebAppSubscription;
import cylerel.activity.ccpcloud.ScannersWebAppActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.quotes.QuotesFromScannerActivity;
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

    /**
     * With the pin-required feature (the library's scans need it), the library's page loads from the server's web-app
     * address; a one-time stock scan it asks through its bridge ($app) runs on the server (35=SC) and opens its
     * results as the quotes list.
     */
    @Test
    public void aScanThePageAsksOpensItsResults() throws Exception {
        server.switchOn("pinRequired");
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().tradeLaunchpadFragment());
        FromStart.tap(launchpad, ResourceStrings.getString(R.string.TOOLBOX_ADVANCED_SCANNER));
        ScannersWebAppActivity screen = FromStart.open(launchpad, ScannersWebAppActivity.class);
        ShadowWebView page = Shadows.shadowOf((WebView) FromStart.waitFor("the library's web view", () -> screen.findViewById(R.id.webview)));
        FromStart.waitFor("the library page loaded from the server", () -> ("http://127.0.0.1:" + server.port() + "/webapp/library.html").equals(page.getLastLoadedUrl()));
        Object bridge = page.getJavascriptInterface("$app");
        java.lang.reflect.Method send = bridge.getClass().getMethod("sendJSON", String.class);
        send.setAccessible(true);
        send.invoke(bridge, "{\"action\":\"ready\"}");
        send.invoke(bridge, "{\"action\":\"run_scanner\",\"data\":{\"id\":\"1\",\"subscribe\":false,"
                + "\"snapshot\":{\"scanCode\":\"MOST_ACTIVE\",\"instrument\":\"STK\",\"location\":\"STK.US.MAJOR\"}}}");
        QuotesFromScannerActivity results = FromStart.open(screen, QuotesFromScannerActivity.class);
        for (String symbol : new String[] {"MSFT", "TSLA", "IBM", "AAPL"}) {
            FromStart.waitForText(results, symbol);
        }
    }
}
