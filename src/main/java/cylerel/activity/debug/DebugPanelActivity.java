/*
 * Shows one debug fragment whose class name comes in EXTRA_FRAGMENT, and puts the EXTRA_TITLE text
 * in the toolbar each time the screen resumes.
 */
package cylerel.activity.debug;

import androidx.fragment.app.Fragment;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;

/**
 * Shows one debug screen (a fragment named in the intent), opened from the debug panel
 * (DebugHotKeys).
 */
public class DebugPanelActivity extends BaseSingleFragmentActivity<ActivityFeatures> {

    public static final String EXTRA_FRAGMENT = "cylerel.activity.debug.fragment";
    public static final String EXTRA_TITLE = "cylerel.activity.debug.title";

    @Override
    public ActivityFeatures createFragment() {
        String className = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // The named class is built through the fragment manager's FragmentFactory with this
        // activity's class loader, and the cast on the next line requires it to implement
        // ActivityFeatures or a ClassCastException follows.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        return (ActivityFeatures) fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The toolbar may be absent; the title is set again on every resume.
        if (getTwsToolbar() != null) {
            getTwsToolbar().setTitleText(getIntent().getStringExtra(EXTRA_TITLE));
        }
    }
}
