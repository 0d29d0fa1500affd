/*
 * Opens the calendar web app. The static starters put a WebAppUrlData into the intent, and the
 * activity passes the intent extras on as the container fragment's arguments. The toolbar's search
 * click is forwarded to the container's startSearch, and the toolbar is refreshed each time a
 * fragment resumes.
 */
package cylerel.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import cylerel.app.R;
import cylerel.shared.web.WebAppUrlData;

/**
 * This activity hosts the calendar web app in a {@link CalendarContainerFragment}.
 */
public class CalendarActivity extends BaseLeafWebActivityAccountSelectorAware<CalendarContainerFragment> {

    public static void startCalendarActivity(Context context) {
        // A null contract string leaves the relative URL empty, which lets
        // CalendarContainerFragment show its account selector.
        startCalendarActivity(context, null);
    }

    public static void startCalendarActivity(Context context, String conIdEx) {
        Intent intent = new Intent(context, CalendarActivity.class);
        // The contract string is stored as the relative URL, not as conidEx, under the extras key
        // the container and calendar fragments read.
        WebAppUrlData data = new WebAppUrlData().relativeUrl(conIdEx);
        intent.putExtra("cylerel.activity.webapp.url.data", data);
        context.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The root container type is set before the super call, so it is already in place when the
        // base creation runs.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public CalendarContainerFragment createFragment() {
        CalendarContainerFragment fragment = new CalendarContainerFragment();
        // The extras are forwarded unchanged, so the child calendar fragment later receives the
        // same url data.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> fragment().startSearch(this);
    }

    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_search_3dot;
    }

    public void onFragmentResumed(final ActivityFeatures fragment) {
        super.onFragmentResumed(fragment);
        // Refreshes the toolbar so its title and buttons follow the fragment that has just
        // resumed.
        refreshToolbar();
    }

    public boolean isFeatureBottomNavMenu() {
        return false;
    }
}
