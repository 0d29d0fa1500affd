package cylerel.activity.navmenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;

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

    /**
     * The back key on a page opened from the drawer (Portfolio): with the drawer open it closes the drawer and the page
     * stays; with the drawer closed it asks before leaving the app, whose Cancel keeps the page and whose OK leaves.
     */
    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() throws Exception {
        RootContainerActivity page = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        FromStart.openMenu(page);
        pressBack(page);
        assertFalse(page.isFinishing());
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        FromStart.waitFor("the drawer closed", () -> {
            page.getWindow().getDecorView().draw(frame);
            return !page.navigationDrawer().drawerLayout().isDrawerVisible(Gravity.START);
        });

        pressBack(page);
        Dialog question = FromStart.shownDialog(page);
        assertTrue(FromStart.shownTexts(question).toString(), FromStart.shownTexts(question).contains("Exit the app?"));
        FromStart.tapInDialog(question, "Cancel");
        assertFalse(page.isFinishing());

        pressBack(page);
        FromStart.tapInDialog(FromStart.shownDialog(page), "OK");
        FromStart.waitFor("the app left", page::isFinishing);
    }

    /** The system back key pressed and let go on the screen. */
    private static void pressBack(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * The app was installed before (FromStart.earlierInstall: an upgrade, not a new user) and the server offers trader
     * the legacy menu (stubs/server/data.txt): the drawer shows the menu's deprecation banner.
     */
    @Test
    public void legacyMenuUserSeesTheBannerAfterAnUpgrade() throws Exception {
        FromStart.earlierInstall();
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        assertTrue(FromStart.navMenuView(main, R.id.tvDesc).isShown());
    }

    /** The banner's close button takes it from the drawer, also once the drawer is closed and opened again. */
    @Test
    public void closedBannerIsGoneFromTheDrawer() throws Exception {
        FromStart.earlierInstall();
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.tap(FromStart.navMenuView(main, R.id.ivClose));
        FromStart.waitFor("the banner gone from the drawer", () -> banner(main) == null);
        main.navigationDrawer().closeMenu();
        main.navigationDrawer().showNavMenu();
        FromStart.waitFor("the drawer open again", main.navigationDrawer()::isMenuOpen);
        assertNull(banner(main));
    }

    /** A user allowed the lite/pro icon: the drawer comes up, its header's icon shown with its picture or not at all. */
    @Test
    public void drawerComesUpWithTheLiteProIconAllowed() throws Exception {
        PersistentConfig.instance.putBoolean("LITE_PRO_ICON_ALLOWED", true);
        try {
            NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
            ImageView icon = (ImageView) FromStart.navMenuView(main, R.id.ibkr_icon);
            assertTrue("an empty icon is shown", !icon.isShown() || icon.getDrawable() != null);
        } finally {
            PersistentConfig.instance.removeValue("LITE_PRO_ICON_ALLOWED");
        }
    }

    /** The banner's text in the drawer's list, laid out; null when the list has none. */
    private static View banner(Activity screen) {
        View list = ((ViewGroup) screen.findViewById(R.id.nav_menu_panel)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list.findViewById(R.id.tvDesc);
    }
}
