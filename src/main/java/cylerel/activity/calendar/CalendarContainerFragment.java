/*
 * Container that wraps CalendarFragment and decides whether the account selector is shown. On
 * first creation the selector is enabled only when a calendar REST web app is registered and the
 * arguments carry no relative URL. Across recreation the flag comes back from saved state under
 * REST_WEBAPP_PRESENT. The child is built from the same arguments, and search is delegated to it.
 */
package cylerel.activity.calendar;

import android.app.Activity;
import android.os.Bundle;

import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;

import util.StringUtils;

import webdrv.RestWebAppType;
import webdrv.WebAppRegistry;

public class CalendarContainerFragment extends BaseContainerForWebAppWithAccountSelector<CalendarFragment> {
    private final String REST_WEBAPP_PRESENT = "Calendar.Show.Account.Selector";

    private boolean m_showAccountSelector;

    @Override
    public long accountChooserAllocations() {
        return 2L;
    }

    @Override
    public boolean accountChooserEnabled() {
        return m_showAccountSelector;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A restored flag wins, so the decision made on first creation is kept.
        if (savedInstanceState != null) {
            m_showAccountSelector = savedInstanceState.getBoolean(REST_WEBAPP_PRESENT, false);
        } else {
            final WebAppUrlData urlData = WebHtmlUtil.getWebAppUrlData(getArguments());
            String data = urlData != null ? urlData.relativeUrl() : null;
            // For example, a start with a contract string gives a non-empty relative URL, so the
            // flag is false even when the calendar app is registered.
            m_showAccountSelector = WebAppRegistry.find(RestWebAppType.CALENDAR) != null && StringUtils.isEmpty(data);
        }
        // The flag is settled before the base creation runs, so accountChooserEnabled already
        // answers correctly by then.
        super.onCreateGuarded(savedInstanceState);
    }

    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(REST_WEBAPP_PRESENT, m_showAccountSelector);
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public boolean changeAccountInApp() {
        return false;
    }

    @Override
    public CalendarFragment createChildWebAppFragment() {
        return CalendarFragment.getCalendarFragmentInstance(getArguments());
    }

    @Override
    public boolean startSearch(Activity activity) {
        // Returns false when the child fragment has not been created yet.
        return m_childFragment != null && m_childFragment.startSearch(activity);
    }
}
