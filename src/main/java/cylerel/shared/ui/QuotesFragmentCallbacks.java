package cylerel.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

/**
 * What a quotes (watchlist) fragment offers the screen and widgets around it: its host, the
 * progress indication, a refresh, the watchlist library and the fragment's dialogs.
 */
public interface QuotesFragmentCallbacks {

    Activity activity();

    void showProgressBar();

    void hideProgressBar();

    /** Reloads the shown page if it is out of date (ignoreInitialTabIndex: keep the current page). */
    void refreshIfNeeded(boolean ignoreInitialTabIndex);

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab);

    /** The fragment's dialog of that id (null when it has none). */
    Dialog onCreateDialog(int id, Bundle args, Activity activity);
}
