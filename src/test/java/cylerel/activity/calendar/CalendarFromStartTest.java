package cylerel.activity.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.selectcontract.ContractSelectActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import strings.ResourceStrings;

/**
 * From the start: the drawer's trade launchpad (Toolbox) -> Event Calendar opens the calendar web app on the page the
 * server links for it; its search hands the listing picked back, and the calendar shows that contract's events.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFromStartTest extends FromStartServerTest {
    @Test
    public void calendarLoadsItsLinkedPage() throws Exception {
        CalendarFragment calendar = openCalendar();
        // the server's link of the calendar web app (35=LK "calendar")
        String url = loaded(calendar, null);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/calendar(\\?.*)?"));
    }

    @Test
    public void theListingPickedInTheCalendarsSearchShowsItsEvents() throws Exception {
        CalendarFragment calendar = openCalendar();
        String first = loaded(calendar, null);
        CalendarActivity screen = (CalendarActivity) calendar.getActivity();
        FromStart.waitFor("the calendar's search icon", () -> screen.findViewById(R.id.title_search_icon).isShown());
        screen.findViewById(R.id.title_search_icon).performClick();
        QueryContractActivity search = FromStart.open(screen, QueryContractActivity.class);
        // the listing is picked on the next screen
        ContractSelectActivity listings = cylerel.activity.selectcontract.ContractSelectFromStartTest.tslaListings(search);
        ListView rows = FromStart.find(listings.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(null, 0, 0);
        FromStart.waitFor("the listings closing", listings::isFinishing);
        FromStart.backWithResults();
        // the search, back in front, ends with the listing and closes
        FromStart.waitFor("the search closing", search::isFinishing);
        FromStart.backWithResults();
        // the calendar's landing page for the contract (stubs/server/data.txt: TSLA is 76792991)
        String url = loaded(calendar, first);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/calendar/search\\?conid=76792991&.*"));
    }

    /** The page's title shows; its export opens the device calendar's new event; back with its filters shown closes them. */
    @Test
    public void thePagesTitleExportAndFiltersReachTheScreen() throws Exception {
        CalendarFragment calendar = openCalendar();
        loaded(calendar, null);
        CalendarActivity screen = (CalendarActivity) calendar.getActivity();
        send(calendar, "{\"action\":\"calendarTitle\",\"data\":{\"text\":\"Earnings week\"}}");
        FromStart.waitForText(screen, "Earnings week");
        send(calendar, "{\"action\":\"exportToCalendar\",\"data\":{\"title\":\"AAPL earnings\",\"time\":1800000000000}}");
        Intent event = FromStart.waitFor("the new calendar event", () -> shadowOf(screen).getNextStartedActivity());
        assertEquals("AAPL earnings", event.getStringExtra(CalendarContract.Events.TITLE));
        send(calendar, "{\"action\":\"filtersShown\",\"data\":{\"shown\":true}}");
        screen.onBackPressed();
        FromStart.waitFor("the filters closed by the page", () -> String.valueOf(shadowOf(calendar.webView()).getLastEvaluatedJavascript()).contains("showFilters"));
        assertFalse(screen.isFinishing());
    }

    /** Opened for a contract (its page given as the relative url), the calendar shows no account selector. */
    @Test
    public void theCalendarOpenedForAContractShowsNoAccountSelector() throws Exception {
        CalendarFragment first = openCalendar();
        loaded(first, null);
        CalendarActivity.startCalendarActivity(first.getActivity(), "76792991@SMART");
        CalendarActivity screen = FromStart.open(first.getActivity(), CalendarActivity.class);
        FromStart.waitFor("the calendar web app", () -> screen.fragment().child());
        assertFalse(screen.findViewById(R.id.account_selector_container).isShown());
    }

    /** The page sends a message through its bridge ($app.sendJSON). */
    private static void send(CalendarFragment calendar, String message) throws Exception {
        FromStart.pageSends(shadowOf(calendar.webView()), message);
    }

    /** Drawer -> Toolbox (the trade launchpad page) -> Event Calendar -> the calendar's web app. */
    private static CalendarFragment openCalendar() throws Exception {
        RootContainerActivity launchpad = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().tradeLaunchpadFragment());
        FromStart.tap(launchpad, ResourceStrings.getString(R.string.TOOLBOX_EVENT_CALENDAR));
        CalendarActivity screen = FromStart.open(launchpad, CalendarActivity.class);
        return FromStart.waitFor("the calendar web app", () -> screen.fragment().child());
    }

    /** The page the calendar's web view loaded last, once it is not the one given. */
    private static String loaded(CalendarFragment calendar, String before) throws Exception {
        return FromStart.waitFor("the calendar page loaded", () -> {
            WebView view = calendar.webView();
            String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
            return url != null && !url.equals(before) ? url : null;
        });
    }
}
