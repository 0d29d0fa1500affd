package cylerel.activity.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;

/** From the start: the trade launchpad's event calendar tool opens the calendar web app on the page the server links for it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFromStartTest extends FromStartServerTest {
    @Test
    public void calendarLoadsItsLinkedPage() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        // what TwsTradeLaunchpadFragment's EVENT_CALENDAR tool does
        CalendarActivity.startCalendarActivity(main);
        CalendarActivity screen = FromStart.open(main, CalendarActivity.class);
        CalendarFragment calendar = FromStart.waitFor("the calendar web app", () -> screen.fragment().child());
        String url = FromStart.waitFor("the calendar page loaded", () -> {
            WebView view = calendar.webView();
            return view == null ? null : shadowOf(view).getLastLoadedUrl();
        });
        // the server's link of the calendar web app (35=LK "calendar")
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/calendar(\\?.*)?"));
    }
}
