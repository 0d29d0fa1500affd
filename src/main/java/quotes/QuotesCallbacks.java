package quotes;

import cylerel.activity.quotes.PageSwiper;

/**
 * How a quotes fragment builds the table of a page: the adapter of the page's rows and the holder
 * of the page's controls in the page swiper.
 */
public interface QuotesCallbacks {

    QuotesAdapterBase createQuotesAdapter(QuotesPage page, boolean useCache);

    PageSwiper.PageControlHolder createPageViewHolder(QuotesAdapterBase quotesAdapter);
}
