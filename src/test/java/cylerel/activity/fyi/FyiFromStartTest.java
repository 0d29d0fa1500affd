package cylerel.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.broker.AppServices;
import app.login.FromStart;
import control.Control;
import cylerel.activity.main.HeaderNotificationMgr;
import cylerel.app.R;
import strings.ResourceStrings;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.GuardedWebView;
import stubs.IbPushServer;
import stubs.broker.StubBrokerServer;

/** From the start: demo logs in, taps the header's notifications button and the FYI list shows the server's message. */
@RunWith(RobolectricTestRunner.class)
public class FyiFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        PersistentConfig.instance.setEnableIbPush(false);
        GuardedWebView.state(null); // checked again on the next use (for the next test's device)
    }

    private NotificationActivity fyiScreen(Activity main) throws Exception {
        HeaderNotificationMgr.handleClick(main, HeaderNotificationMgr.ClickSource.Fyi);
        return FromStart.open(main, NotificationActivity.class);
    }

    @Test
    public void fyiListShowsTheServersMessage() throws Exception {
        NotificationActivity screen = fyiScreen(FromStart.mainScreen());
        // stubs/server/data.txt: fyi DU100001 Welcome to paper trading
        FromStart.waitForText(screen, "Welcome to paper trading");
    }

    /** Opening the notification screen keeps the login's session token. */
    @Test
    public void notificationScreenKeepsTheSessionToken() throws Exception {
        Activity main = FromStart.mainScreen();
        String token = Control.getInstance().getSessionToken();
        assertTrue(token != null);
        FromStart.waitForText(fyiScreen(main), "Welcome to paper trading");
        assertEquals(token, Control.getInstance().getSessionToken());
    }

    /** Tapping a notification opens it in the list: its text shows under its title. */
    @Test
    public void tappedFyiShowsItsText() throws Exception {
        NotificationActivity screen = fyiScreen(FromStart.mainScreen());
        ListView list = FromStart.waitFor("the FYI rows", () -> {
            ListView l = screen.findViewById(R.id.fyi_list_view);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        TextView body = FromStart.waitFor("the opened FYI's text", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 2000);
            TextView t = list.getChildAt(0) == null ? null : list.getChildAt(0).findViewById(R.id.fyi_row_body);
            return t != null && t.getVisibility() == View.VISIBLE ? t : null;
        });
        assertEquals("Welcome to paper trading", body.getText().toString());
    }

    /** The first FYI row of the screen's list, the list laid out. */
    private static View firstRow(Activity screen) throws Exception {
        return FromStart.waitFor("the first FYI row", () -> {
            ListView list = screen.findViewById(R.id.fyi_list_view);
            if (list == null) {
                return null;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 2000);
            return list.getChildAt(0);
        });
    }

    private static boolean bold(View row) {
        TextView title = row.findViewById(R.id.fyi_row_title);
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Drawer -> Notifications: opening the unread (bold) message marks it read: no longer bold. */
    @Test
    public void openedFyiIsMarkedRead() throws Exception {
        Activity main = FromStart.mainScreen();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        NotificationActivity screen = FromStart.open(main, NotificationActivity.class);
        FromStart.tap(screen, "FYI");
        FromStart.waitForText(screen, "Welcome to paper trading");
        FromStart.waitFor("the unread message bold", () -> bold(firstRow(screen)));

        FromStart.tap(firstRow(screen).findViewById(R.id.rowHeader));
        FromStart.waitFor("the opened message read", () -> !bold(firstRow(screen)));
    }

    /** A bulletin the server sends shows on the notification screen's bulletins page. */
    @Test
    public void serversBulletinShows() throws Exception {
        deviceWebView();
        Activity main = FromStart.mainScreen();
        server.sendBulletin(7, "Markets close early today");
        NotificationActivity screen = fyiScreen(main);
        ViewPager2 pages = FromStart.waitFor("the notification pages", () -> screen.findViewById(R.id.viewpager));
        pages.setCurrentItem(1, false);
        String shown = FromStart.waitFor("the bulletin shown", () -> {
            WebView view = screen.findViewById(R.id.bulletin_web_view);
            return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
        });
        assertTrue(shown, shown.contains("Markets close early today"));
    }

    /** Bulletins page: none yet says so; the bulletins the server sends then count on its tab and above each bulletin. */
    @Test
    public void serversBulletinsCountOnTheirTab() throws Exception {
        deviceWebView();
        NotificationActivity screen = fyiScreen(FromStart.mainScreen());
        ViewPager2 pages = FromStart.waitFor("the notification pages", () -> screen.findViewById(R.id.viewpager));
        pages.setCurrentItem(1, false);
        FromStart.waitForText(screen, "There are no bulletins.");
        server.sendBulletin(7, "Markets close early today");
        server.sendBulletin(8, "Holiday hours");
        FromStart.waitFor("the bulletins tab counting 2", () -> FromStart.find(screen.findViewById(R.id.tabs),
                v -> v.getId() == R.id.counter && v.isShown() && "2".equals(((TextView) v).getText().toString())));
        FromStart.waitForText(screen, "Bulletin 1 of 2");
    }

    /** Bulletins held before the notification screen opens count on its bulletins tab. */
    @Test
    public void bulletinsHeldBeforeTheScreenOpensCountOnTheirTab() throws Exception {
        deviceWebView();
        Activity main = FromStart.mainScreen("hedger", "hedge55");
        server.sendBulletin(7, "Markets close early today");
        server.sendBulletin(8, "Holiday hours");
        FromStart.waitFor("the two bulletins held", () -> AppServices.getSessionFacade().getAsyncHost().getNotificationCenter().getBulletins().count() == 2);
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        NotificationActivity screen = FromStart.open(main, NotificationActivity.class);
        FromStart.tap(screen, ResourceStrings.getString(R.string.p12_tab_bulletins));
        FromStart.waitForText(screen, "Bulletin 1 of 2");
        FromStart.waitFor("the bulletins tab counting 2", () -> FromStart.find(screen.findViewById(R.id.tabs),
                v -> v.getId() == R.id.counter && v.isShown() && "2".equals(((TextView) v).getText().toString())));
        // the second one read too: bulletins 7 and 8, which the other tests send again, are left read
        FromStart.tap(screen.findViewById(R.id.next_button));
        FromStart.waitForText(screen, "Bulletin 2 of 2");
        FromStart.waitFor("both bulletins read", () -> AppServices.getSessionFacade().getAsyncHost().getNotificationCenter().getBulletins().unreadCount() == 0);
    }

    /** The device has a system WebView (Robolectric's has none; the app checks it once). */
    private static void deviceWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        GuardedWebView.state(null);
    }

    /** With IB Push allowed, the login registers the device with the push server; FYIs are pushed to that id. */
    @Test
    public void loginRegistersForPush() throws Exception {
        PersistentConfig.instance.setEnableIbPush(true);
        FromStart.mainScreen();
        String pushId = FromStart.waitFor("a push id", () -> {
            String id = BaseClient.getInstance().getPushHandler().getPushId();
            return id.startsWith("ibpush-") ? id : null;
        });
        assertEquals("DU100001", IbPushServer.accountOf(pushId));
    }
}
