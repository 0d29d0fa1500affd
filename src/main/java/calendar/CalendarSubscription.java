package calendar;

import java.util.List;

import org.json.JSONObject;

import cylerel.activity.calendar.CalendarFragment;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppInitDataLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.web.WebAppUrlData;
import webdrv.RestWebAppType;

/**
 * Subscription of the calendar web app. Besides the REST web app messages it follows what the
 * calendar reports: its title, whether the filters panel or search results are shown, and events
 * to add to the device calendar (handed to the screen when it is a CalendarExportListener).
 * Messages: "calendarTitle" {text}, "filtersShown" {shown}, "searchResultShown" {shown},
 * "exportToCalendar" {title, details, time (ms)}.
 */
public class CalendarSubscription extends RestWebAppBaseSubscription {
    private volatile String m_title;
    private volatile boolean m_filtersShown;
    private volatile boolean m_searchResultShown;

    public CalendarSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // the calendar's own data (the contract picked in its search) goes onto the linked landing page
        return new RestWebAppInitDataLogic(this, RestWebAppType.CALENDAR, getInitDataOrDefault()) { };
    }

    public WebAppUrlData urlData() {
        return getInitDataOrDefault();
    }

    /** Loads the calendar again, with the url data as changed (another contract's events). */
    public void restart() {
        resubscribe();
    }

    public String calendarTitle() {
        return m_title;
    }

    public boolean filtersShown() {
        return m_filtersShown;
    }

    public boolean searchResultShown() {
        return m_searchResultShown;
    }

    @Override
    public List<String> getSupportedActions() {
        List<String> actions = super.getSupportedActions();
        actions.addAll(List.of("calendarTitle", "filtersShown", "searchResultShown", "exportToCalendar"));
        return actions;
    }

    @Override
    public void onMessageFromWebApp(String action, JSONObject data) {
        if ("calendarTitle".equals(action)) {
            m_title = data != null ? data.optString("text", null) : null;
            if (hostFragment() instanceof CalendarFragment) {
                ((CalendarFragment) hostFragment()).updateTitle();
            }
        } else if ("filtersShown".equals(action)) {
            m_filtersShown = data != null && data.optBoolean("shown");
        } else if ("searchResultShown".equals(action)) {
            m_searchResultShown = data != null && data.optBoolean("shown");
        } else if ("exportToCalendar".equals(action) && data != null) {
            final String title = data.optString("title");
            final String details = data.optString("details");
            final long time = data.optLong("time");
            BaseTwsPlatform.runOnUiThread(() -> {
                Object fragment = hostFragment();
                if (fragment instanceof CalendarExportListener) {
                    ((CalendarExportListener) fragment).exportToCalendar(title, details, time);
                }
            });
        } else {
            super.onMessageFromWebApp(action, data);
        }
    }
}
