/*
 * Stand-alone quote search screen that hosts a QuotesSearchFragment fed with the launching
 * intent's extras. It has no options menu, no tooltips and no search click handler, it is never a
 * navigation root, and its nav icon acts as back.
 */
package cylerel.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import cylerel.app.R;

public class QuotesSearchActivity extends QuotesActivity {

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesSearchFragment fragment = new QuotesSearchFragment();
        // Intent extras become the fragment arguments, which the fragment's subscription reads
        // through applyArguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        View labelView = findViewById(R.id.header_label);
        if (labelView != null) {
            // Runs after the base onCreateGuarded so the header exists; it is skipped when the
            // layout has no such view.
            labelView.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The nav icon simply performs back.
        onBackPressed();
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
