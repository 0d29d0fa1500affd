/*
 * Renders the calendar REST web app and narrows it to one contract on request. startSearch
 * launches a contract picker. A picked contract string reaches changeConidEx, which rewrites the
 * subscription's url data through updateInitData and restarts an active subscription. The back and
 * nav actions first close open filters, then, when opened as root, clear a search result, and only
 * after that defer to the base class. Filters are opened and closed by sending a JSON action to
 * the web app, and the subscription reports whether filters or a search result are showing.
 */
package cylerel.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cylerel.activity.base.ToolbarAccessor;
import cylerel.activity.selectcontract.LightweightSearcher;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.SelectContractIntents;
import cylerel.shared.web.WebAppUrlData;

import app.contract.ConidExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import calendar.CalendarExportListener;
import calendar.CalendarExporter;
import calendar.CalendarSubscription;

import org.json.JSONException;

import strings.ResourceStrings;

import util.StringUtils;

import utils.ActivityTitleHelper;
import utils.AppUtils;

import webdrv.WebAppType;

/**
 * This fragment renders the calendar web app pages.
 */
public class CalendarFragment extends RestWebAppFragment<CalendarSubscription> implements CalendarExportListener {
    /**
     * Read from the "open_in_root" argument; when true, the fragment can act as navigation root,
     * and back or nav from a search result clears the contract instead of leaving.
     */
    private boolean m_openInRoot;

    @Override
    public CalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
        // Missing init data becomes an empty WebAppUrlData; present data gets its relative URL
        // rebuilt around the conid.
        if (initData != null) {
            initData = updateInitData(initData);
        } else {
            initData = new WebAppUrlData();
        }
        return new CalendarSubscription(key, initData);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as m_openInRoot
        // survive them.
        setRetainInstance(true);
        // requireArguments throws if the fragment has no arguments; a missing key reads as false.
        m_openInRoot = requireArguments().getBoolean("open_in_root");
    }

    @Override
    public boolean configItemsPresent() {
        return super.configItemsPresent() || isCalendarSettingsToShow();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        // The settings item appears only on large screens while neither filters nor a search
        // result are showing; tapping it opens the filters and closes the config dialog.
        if (isCalendarSettingsToShow()) {
            PageConfigContext ctx = new PageConfigContext(
                    R.string.CALENDAR_SETTINGS,
                    PageConfigContext.PageConfigType.ACTION,
                    () -> {
                        toggleFilters();
                        dismissPageConfigurationDialog();
                    }, null,
                    "CalendarSettings",
                    R.drawable.config);
            list.add(ctx);
        }
        return list;
    }

    @Override
    public void exportToCalendar(String title, String details, long eventMillis) {
        // Export is skipped when the fragment is detached.
        if (getActivity() != null) {
            CalendarExporter.export(title, details, eventMillis, getActivity());
        }
    }

    public static CalendarFragment getCalendarFragmentInstance(Bundle args) {
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String getTitle() {
        String calendarTitle = getOrCreateSubscription().calendarTitle();
        // An empty or null title from the subscription falls back to the generic calendar string.
        if (!StringUtils.isNotEmpty(calendarTitle)) {
            calendarTitle = ResourceStrings.getString(R.string.CALENDAR);
        }
        return calendarTitle;
    }

    public boolean isNavigationRoot() {
        // Root only when opened in root with no filters or search result showing; navigationType
        // then shows the root drawable, otherwise BACK.
        return m_openInRoot && !filtersInvoked() && !searchResultMode();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar twsToolbar) {
        return isNavigationRoot() ? TwsToolbar.rootNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    private void changeConidEx(String newConIdEx) {
        CalendarSubscription subscription = getSubscription();
        if (subscription == null) {
            logger().err(".changeConidEx: can't change contract during inline search. Subscription is null");
            return;
        }
        // The subscription's own url data is changed in place. An empty or null contract also
        // clears the relative URL, which returns the calendar to its unfiltered view.
        WebAppUrlData initData  = subscription.urlData();
        initData.conidEx(newConIdEx);
        if (StringUtils.isEmpty(newConIdEx)) {
            initData.relativeUrl(null);
        }
        updateInitDataAndResubscribe(initData.conidEx(newConIdEx));
    }

    @Override
    public void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT) {
            // The picked contract comes back in the conidExchange extra; an empty one is logged
            // and ignored.
            final String resultString = data.getStringExtra("cylerel.activity.conidExchange");
            if (StringUtils.isNotEmpty(resultString)) {
                changeConidEx(resultString);
            } else {
                logger().err(".onActivityResultGuarded can't change conidex. Conidex was not found");
            }
        }
    }

    private WebAppUrlData updateInitData(WebAppUrlData initData) {
        String conidEx = initData.conidEx();
        // Nothing changes when conidEx is empty.
        if (StringUtils.isNotEmpty(conidEx)) {
            String portalUrl = initData.relativeUrl();
            if (StringUtils.isNotEmpty(portalUrl)) {
                Uri uri = Uri.parse(portalUrl);
                final String path = uri.getPath();
                // Every query parameter except conid is dropped, and conid, if present, is
                // replaced. For example, "events?conid=1&tab=2" becomes path "events" with only
                // the new conid appended.
                StringBuilder modifiedUrl = new StringBuilder(path);
                final Set<String> params = uri.getQueryParameterNames();
                for (String param : params) {
                    if ("conid".equals(param)) {
                        AppUtils.appendParam(modifiedUrl, param, new ConidExchange(conidEx).conid());
                        break;
                    }
                }
                initData.relativeUrl(modifiedUrl.toString());
            } else {
                // With no relative URL, the page is "simplified" or "search", chosen by
                // isSimplified, with the conid appended.
                StringBuilder newUrl = new StringBuilder(initData.isSimplified() ? "simplified" : "search");
                AppUtils.appendParam(newUrl, "conid", new ConidExchange(conidEx).conid());
                initData.relativeUrl(newUrl.toString());
            }
        }
        return initData;
    }

    public void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // The toolbar title is set on the UI thread; nothing happens if the fragment is
            // detached or there is no toolbar accessor.
            activity.runOnUiThread(() -> {
                final ToolbarAccessor toolbaraccessor = twsToolbarAccessor();
                if (toolbaraccessor != null) {
                    toolbaraccessor.setTitle(getTitle(), getTitleView());
                }
            });
        }
    }

    @Override
    public Boolean onNavMenuClick(View v) {
        // Returns null after handling the click here instead of passing it to the base class;
        // filters are closed before search mode is checked.
        if (filtersInvoked()) {
            toggleFilters();
            return null;
        }
        if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return null;
        }
        return super.onNavMenuClick(v);
    }

    @Override
    public String loggerName() {
        return "CalendarFragment";
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Same order as onNavMenuClick; returning true marks back as consumed.
        if (filtersInvoked()) {
            toggleFilters();
            return true;
        }
        if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean startSearch(Activity activity) {
        // Launches an inline contract search in calendar mode. The result carries
        // RequestCodes.SELECT_CONTRACT, the code onActivityResultGuarded checks.
        Intent selectContract = SelectContractIntents.createLocalSearchIntent(
                activity,
                ResourceStrings.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS),
                LightweightSearcher.SearchMode.CALENDAR);
        selectContract.putExtra("cylerel.form.selectcontract.inlineSearchMode", true);
        selectContract.putExtra("cylerel.selectcontract.title", ResourceStrings.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR));
        activity.startActivityForResult(selectContract, RequestCodes.SELECT_CONTRACT);
        return true;
    }

    public void toggleFilters() {
        // The same showFilters message is sent for every toggle; the settings item uses it to open
        // filters, and back, nav and resume use it to close them.
        final String jsString = """
                { "action": "showFilters" }""";
        sendToWebApp(jsString);
    }

    private void updateInitDataAndResubscribe(WebAppUrlData initData) {
        // updateInitData edits and returns the same object the subscription holds, so only a
        // restart is needed; an inactive subscription is not restarted.
        initData = updateInitData(initData);
        CalendarSubscription subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        if (subscription.isActive()) {
            subscription.restart();
        }
    }

    private boolean searchResultMode() {
        CalendarSubscription subscription = getSubscription();
        // Both state checks return false when there is no subscription.
        return subscription != null && subscription.searchResultShown();
    }

    private boolean filtersInvoked() {
        CalendarSubscription subscription = getSubscription();
        return subscription != null && subscription.filtersShown();
    }

    @Override
    public boolean allowThreeDotMenu() {
        // The three-dot menu is hidden while a search result is shown, and global search is
        // disabled while filters are open.
        return !searchResultMode();
    }

    @Override
    public boolean allowGlobalSearch() {
        return super.allowGlobalSearch() && !filtersInvoked();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity activity = getActivity();
        // On small screens, filters left open are closed on resume; large screens keep them.
        if (activity != null && filtersInvoked() && !BaseUIUtil.isLargeScreen(activity)) {
            toggleFilters();
        }
    }

    private boolean isCalendarSettingsToShow() {
        FragmentActivity activity = getActivity();
        return !searchResultMode() && !filtersInvoked() && activity != null && BaseUIUtil.isLargeScreen(activity);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The title is set once the view exists; getTitle falls back to the generic calendar
        // string until the subscription supplies a title.
        updateTitle();
        new ActivityTitleHelper().attach(this, contentView());
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }
}
