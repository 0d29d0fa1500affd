/*
 * Notification activity that builds its fragment with the launching intent's extras as arguments.
 * After FYI updates it refreshes the fragment's tabs as well as the base toolbar.
 */
package cylerel.activity.fyi;

import android.view.View;

import cylerel.app.R;

public final class NotificationActivity extends BaseNotificationActivity<NotificationFragment> {
    @Override
    public NotificationFragment createFragment() {
        NotificationFragment fragment = new NotificationFragment();
        // The fragment reads its starting notification mode from these arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onFyisUpdated() {
        super.onFyisUpdated();

        updateTabs();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_fyi;
    }

    /**
     * Handle 'Back' click
     */
    @Override
    public void onNavMenuClick(View view) {
        this.onBackPressed();
    }

    private void updateTabs() {
        // If no fragment exists yet, the tab refresh is skipped.
        NotificationFragment fragment = fragment();
        if(fragment != null){
            fragment.updateTabs();
        }
    }
}
