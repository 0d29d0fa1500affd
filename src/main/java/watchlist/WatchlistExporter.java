package watchlist;

import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import watchlists.WatchlistManager;

/**
 * Sends the user's watchlists to the cloud storage (35=WB save) and tells the listener how it went.
 */
public final class WatchlistExporter {

    public interface Listener {
        void onSuccess();

        void onFailure();
    }

    private WatchlistExporter() {
    }

    public static void export(boolean saveOnUpgrade, final Listener listener) {
        WatchlistToCcpStorageMgr.exportWatchlists(WatchlistManager.getInstance().watchlists(), new WatchlistToCcpStorageMgr.ResultCallback() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure() {
                listener.onFailure();
            }
        });
    }
}
