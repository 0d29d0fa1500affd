package cylerel.activity.webdrv.restapiwebapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.markets.MarketsWebAppContainerFragment;

/** From the start: the drawer rows Markets and News open their web apps, which load the page the server links for them. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsFromStartTest extends FromStartServerTest {
    private String loaded(WebDrivenFragment fragment) throws Exception {
        return FromStart.waitFor("the web app's page loaded", () -> {
            WebView view = fragment.webView();
            return view == null ? null : shadowOf(view).getLastLoadedUrl();
        });
    }

    @Test
    public void marketsAndNewsLoadTheirLinkedPages() throws Exception {
        RootContainerActivity markets = openMarkets(FromStart.mainScreen(), "demo");
        RootContainerActivity news = FromStart.openPage(markets, AppServices.getRouter().newsFragment());
        assertLinkedPageWithSso("news", loaded((WebDrivenFragment) news.fragment()), "demo");
    }

    /** A logout drops the user's sign-on: the next user's web apps sign on as that user (either test may run first). */
    @Test
    public void marketsSignsOnTheUserLoggedIn() throws Exception {
        openMarkets(FromStart.mainScreen("trader", "secret42"), "trader");
    }

    private RootContainerActivity openMarkets(NavMenuBlankActivity main, String user) throws Exception {
        RootContainerActivity markets = FromStart.openPage(main, AppServices.getRouter().marketsFragment());
        MarketsWebAppContainerFragment container = (MarketsWebAppContainerFragment) markets.fragment();
        WebDrivenFragment child = FromStart.waitFor("markets web app", container::child);
        assertLinkedPageWithSso("markets", loaded(child), user);
        return markets;
    }

    /** The server's link of the type (35=LK) with the user's single sign-on (35=SO) appended. */
    private void assertLinkedPageWithSso(String type, String url, String user) {
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/" + type + "\\?sso=REUTERS2-[-0-9a-f]+&user=" + user));
    }
}
