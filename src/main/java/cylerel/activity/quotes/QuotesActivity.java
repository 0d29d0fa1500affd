package cylerel.activity.quotes;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.NavigationRootCheck;

import scannercore.QuotesFragment;

/**
 * The regular quotes (watchlist) screen (ActivityRegistry.quotesActivity() outside Impact): it hosts
 * the quotes page, handed the launching intent's extras as its arguments. QuotesSearchActivity
 * hosts its search results page instead.
 */
@SuppressWarnings("rawtypes")
public class QuotesActivity extends BaseSingleFragmentActivity<BaseQuotesFragment> implements NavigationRootCheck {

    @Override
    public BaseQuotesFragment createFragment() {
        QuotesFragment fragment = new QuotesFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /** The watchlist screen is a root of the navigation (QuotesSearchActivity, opened over it, is not). */
    @Override
    public boolean isNavigationRoot() {
        return true;
    }
}
