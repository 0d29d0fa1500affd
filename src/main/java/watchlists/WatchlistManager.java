package watchlists;

import java.util.ArrayList;
import java.util.List;

import conid.ConidKey;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;

/**
 * The user's watchlists as stored (UserPersistentStorage's quote pages of the WATCHLIST kind):
 * callers edit the returned pages in place and then {@link #save(Runnable)} them.
 */
public class WatchlistManager {
    private static final WatchlistManager s_instance = new WatchlistManager();

    public static WatchlistManager getInstance() {
        return s_instance;
    }

    /** The stored watchlists, in page order; empty when no user is logged in. */
    public List<PersistentWatchlist> watchlists() {
        List<PersistentWatchlist> result = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            for (Object page : storage.getQuotePages()) {
                if (page instanceof PersistentWatchlist && ((PersistentWatchlist) page).getPageType() == QuotePageType.WATCHLIST) {
                    result.add((PersistentWatchlist) page);
                }
            }
        }
        return result;
    }

    /** Writes all stored pages; onSaved runs once they are written (not at all without a user). */
    public void save(Runnable onSaved) {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.saveQuotePages(new ArrayList<>(storage.getQuotePages()), false, onSaved);
        }
    }

    public static boolean containsContract(ConidKey key, List<ConidKey> contracts) {
        return contracts != null && contracts.contains(key);
    }

    public static void removeContract(ConidKey key, PersistentWatchlist watchlist) {
        if (watchlist.quotes().remove(key)) {
            watchlist.setModified();
        }
    }
}
