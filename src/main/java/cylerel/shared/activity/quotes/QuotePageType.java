package cylerel.shared.activity.quotes;

/** What a quote page shows: a watchlist of contracts, or the results of a scanner. */
public enum QuotePageType {
    WATCHLIST,
    SCANNER
}
