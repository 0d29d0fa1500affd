/*
 * Hosts one ImpactTransactionHistoryFragment, which receives this activity's intent extras as its
 * arguments. After base creation, each toolbar gets a navigation click that goes back and, where
 * it has a title view, the transaction-history title. Theming and wide screen are on; the impact
 * trade launchpad and navigation menu are off.
 */
package cylerel.impact.transactionhistory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;
import cylerel.shared.ui.TwsToolbar;

public class ImpactTransactionHistoryActivity extends BaseSingleFragmentActivity<ImpactTransactionHistoryFragment> {
    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public ImpactTransactionHistoryFragment createFragment() {
        ImpactTransactionHistoryFragment fragment = new ImpactTransactionHistoryFragment();
        // When the intent has no extras, the fragment gets null arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);

        // Runs after super.onCreateGuarded so the toolbars it returns already exist.
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            twsToolbar.getNavigationView().setOnClickListener(view -> onBackPressed());
            TextView title = twsToolbar.findViewById(R.id.title_text);

            if (title != null) {
                title.setText(R.string.NAVMENU_TRANSACTION_HISTORY);
            }
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
}
