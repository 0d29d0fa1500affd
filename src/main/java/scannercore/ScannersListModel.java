package scannercore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ccpcloud.CloudPage;
import cylerel.shared.activity.orders.SubscriptionListener;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.persistent.UserPersistentStorage;

/**
 * The user's scanners: the scanner pages (QuotePageType.SCANNER) of the user's stored quote
 * pages, which the cloud storage keeps (WatchlistToCcpStorageMgr). The refresher reads them
 * again from the storage. While the list is in use (onHide .. onRefresh, as its subscription calls
 * them) it first loads the cloud's pages: the listener hears the load start and end, the callback
 * a failed load.
 */
public class ScannersListModel {
    private final ScannersCallback m_callback;
    private final SubscriptionListener m_listener;
    private final Refresher m_refresher = new Refresher();
    private volatile List<CloudPage> m_scanners = Collections.emptyList();
    private volatile boolean m_active;

    public ScannersListModel(ScannersCallback callback, SubscriptionListener listener) {
        m_callback = callback;
        m_listener = listener;
    }

    public Refresher getRefresher() {
        return m_refresher;
    }

    /** The user's scanner pages, as last read. */
    public List<CloudPage> getScanners() {
        return m_scanners;
    }

    /** The list is in use: the cloud's scanner pages are loaded into the storage, then read. */
    public void onHide() {
        if (m_active) {
            return;
        }
        m_active = true;
        m_listener.onCancel();
        WatchlistToCcpStorageMgr.sync(new WatchlistToCcpStorageMgr.SyncListener() {
            @Override
            public void onSyncFinished(boolean syncOk, boolean unsyncedData) {
                if (!m_active) {
                    return;
                }
                if (syncOk) {
                    m_refresher.refresh();
                } else {
                    m_callback.onLoadFailed();
                }
                m_listener.register();
            }
        });
    }

    /** The list is no longer in use: a load still running is not reported. */
    public void onRefresh() {
        m_active = false;
    }

    /** Reads the user's scanner pages from the storage. */
    public class Refresher {
        public void refresh() {
            List<CloudPage> scanners = new ArrayList<>();
            UserPersistentStorage storage = UserPersistentStorage.getInstance();
            if (storage != null) {
                for (Object page : storage.getQuotePages()) {
                    if (page instanceof CloudPage && ((CloudPage) page).getPageType() == QuotePageType.SCANNER) {
                        scanners.add((CloudPage) page);
                    }
                }
            }
            m_scanners = Collections.unmodifiableList(scanners);
        }
    }
}
