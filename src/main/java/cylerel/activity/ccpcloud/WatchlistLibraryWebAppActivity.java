/*
 * Builds the launch intent for the watchlist library screen and creates its fragment, which reads
 * the open mode and tab from the intent extras it is given as arguments.
 */
package cylerel.activity.ccpcloud;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

/**
 * The watchlist library screen (watchlists kept in the cloud storage).
 */
public class WatchlistLibraryWebAppActivity extends WebDrivenFragmentActivity<WatchlistLibraryWebAppFragment> {

    public static Intent createIntent(Context context, WatchlistLibraryWebAppSubscription.ScreenOpenMode openMode,
                                      WatchlistToCcpStorageMgr.LibraryTab tab) {
        Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
        // Each extra is put only when given, so a null mode or tab leaves the subscription's
        // defaults (DEFAULT mode, USER tab); both enums travel as their name() strings.
        if (openMode != null) {
            intent.putExtra(WatchlistLibraryWebAppFragment.OPEN_MODE, openMode.name());
        }
        if (tab != null) {
            intent.putExtra(WatchlistLibraryWebAppFragment.TAB, tab.name());
        }
        return intent;
    }

    @Override
    public WatchlistLibraryWebAppFragment createFragment() {
        WatchlistLibraryWebAppFragment fragment = new WatchlistLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
