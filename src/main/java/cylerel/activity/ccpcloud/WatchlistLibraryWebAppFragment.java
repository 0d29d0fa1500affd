/*
 * Builds the watchlist library subscription from the fragment's arguments, turning the TAB and
 * OPEN_MODE strings back into enums; the web app is served as an IServer web app.
 */
package cylerel.activity.ccpcloud;

import android.os.Bundle;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

import webdrv.WebAppType;

/**
 * The watchlist library web app, on the tab and in the open mode of its arguments (TAB, OPEN_MODE).
 */
public class WatchlistLibraryWebAppFragment extends WebDrivenFragment<WatchlistLibraryWebAppSubscription> {

    public static final String TAB = "cylerel.activity.ccpcloud.tab";
    public static final String OPEN_MODE = "cylerel.activity.ccpcloud.openMode";

    @Override
    public WatchlistLibraryWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        WatchlistLibraryWebAppSubscription subscription = new WatchlistLibraryWebAppSubscription(key);
        Bundle args = getArguments();
        // Without arguments, or with a key missing, the subscription keeps its defaults: USER tab
        // and DEFAULT open mode.
        if (args != null) {
            String tab = args.getString(TAB);
            if (tab != null) {
                // valueOf throws IllegalArgumentException for a name that is not a constant of the
                // enum; WatchlistLibraryWebAppActivity.createIntent writes these strings with
                // name().
                subscription.libraryTab = WatchlistToCcpStorageMgr.LibraryTab.valueOf(tab);
            }
            String mode = args.getString(OPEN_MODE);
            if (mode != null) {
                subscription.openMode = WatchlistLibraryWebAppSubscription.ScreenOpenMode.valueOf(mode);
            }
        }
        return subscription;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public String loggerName() {
        return "WatchlistLibraryWebAppFragment";
    }
}
