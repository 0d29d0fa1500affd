package cylerel.activity.navmenu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;

/**
 * From the start: the main screen after login comes with its navigation menu open; tapping a menu row opens that page
 * in the main container, which has the navigation menu again, and its row for the next page opens that one.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationFromStartTest extends FromStartServerTest {
    @Test
    public void navigationMenuOpensThePages() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.waitFor("the main screen's navigation menu open", () -> main.navigationDrawer() != null && main.navigationDrawer().isMenuOpen());

        Class<?> portfolio = AppServices.getRouter().portfolioFragment();
        RootContainerActivity first = FromStart.openPage(main, portfolio);
        assertTrue(String.valueOf(first.fragment()), portfolio.isInstance(first.fragment()));
        assertNotNull("the page has the navigation menu", first.navigationDrawer());

        Class<?> quotes = AppServices.getRouter().quotesFragment();
        RootContainerActivity second = FromStart.openPage(first, quotes);
        assertTrue(String.valueOf(second.fragment()), quotes.isInstance(second.fragment()));
    }
}
