package q8;

import java.util.Vector;

import cylerel.shared.persistent.PersistentWatchlist;

/**
 * The watchlist sync screen as its sync logic drives it: the start button, the download progress,
 * and what to do with the watchlists downloaded from the server.
 */
public interface WatchlistSyncCallbacks {
    /** The start button follows the state of the sync (disabled while a download runs). */
    void checkMergeStartButtonEnabled();

    /** The download ended (ok: the watchlists arrived). */
    void dismissDownloadProgressDialog(boolean ok);

    /** The watchlists would be more than a user may keep. */
    boolean numWatchlistsExceeded();

    /** The server keeps no watchlists of the user. */
    void showNotFoundInfo();

    /** Puts the downloaded watchlists in place of (doClearLocals) or next to the local ones. */
    void handleRebuildWatchlists(Vector<PersistentWatchlist> remoteWatchlists, boolean doClearLocals);

    void setDownloadProgress(int progress);
}
