package cylerel.activity.quotes;

import quotes.ChainRequest;
import quotes.IQuotesAdapter;

/**
 * The data behind a quotes fragment: its subscription, the page tracker, the shown table's
 * adapter and the index of a page.
 */
public interface QuotesDataProvider {

    QuotesData quotesSubscription();

    ChainRequest pageTracker();

    IQuotesAdapter getIQuotesAdapter();

    /** The index of the page with that key among the fragment's pages. */
    int resolveIndex(PageSwiper.PageKey pageKey);
}
