/*
 * Hosts RatingFragment in a single-fragment activity with a back-arrow title bar whose navigation
 * button behaves like the system back action.
 */
package cylerel.activity.rating;

import android.os.Bundle;
import android.view.View;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;

public class RatingActivity extends BaseSingleFragmentActivity {
    @Override
    public ActivityFeatures createFragment() {
        return new cylerel.activity.rating.RatingFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar is available only after super.onCreateGuarded has run.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
