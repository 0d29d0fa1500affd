package cylerel.impact.quotes;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;

/**
 * The Impact quotes (watchlist) screen opened on its own (ActivityRegistry.quotesActivity()): it
 * hosts ImpactQuotesFragment, handed the launching intent's extras as its arguments.
 */
public class ImpactQuotesActivity extends BaseSingleFragmentActivity<ImpactQuotesFragment<QuotesSubscription>> {

    @Override
    public ImpactQuotesFragment<QuotesSubscription> createFragment() {
        ImpactQuotesFragment<QuotesSubscription> fragment = new ImpactQuotesFragment<>();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
