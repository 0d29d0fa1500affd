/*
 * Search subscription that can also store scanner results as a watchlist through
 * WatchlistToCcpStorageMgr.
 */
package cylerel.activity.quotes;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

public class WatchlistSubscription extends SearchSubscription {

    public WatchlistSubscription(BaseSubscription.SubscriptionKey key, String layoutType) {
        super(key, layoutType);
    }

    public void saveToWatchlist(String scannerStorageName, String scannerHeader, boolean readOnly, boolean collapseOnDone) {
        // A new WatchlistResultHandler is created per call, carrying this subscription and the
        // collapse flag so the result can navigate or show a message.
        WatchlistToCcpStorageMgr.saveWatchlist(scannerStorageName, scannerHeader, readOnly, new WatchlistResultHandler(this, collapseOnDone));
    }
}
