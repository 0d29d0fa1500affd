package scannercore;

import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.activity.quotes.QuotesSubscription;

import cylerel.shared.activity.base.BaseSubscription;

/**
 * The regular (non-Impact) quotes page (ActivityRegistry.quotesFragment()): the watchlist pages in
 * tabs over BaseRegularQuotesFragment's page swiper, with the user's stored watchlists.
 */
public class QuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> {

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new QuotesSubscription(key, layoutType());
    }

    @Override
    public String getTitle() {
        return pageTracker() != null ? pageTracker().pageName(pageTracker().currentPage()) : null;
    }
}
