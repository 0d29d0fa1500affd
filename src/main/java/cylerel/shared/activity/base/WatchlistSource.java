package cylerel.shared.activity.base;

/**
 * Where the watchlists to migrate come from: the stored settings or the cloud copy, of the live
 * or of the paper account.
 */
public enum WatchlistSource {
    LIVE_CONFIG,
    PAPER_CONFIG,
    LIVE_CLOUD,
    PAPER_CLOUD;

    /** The name the chosen source is recorded under (watchlist_migrate_source). */
    public String getName() {
        return name();
    }
}
