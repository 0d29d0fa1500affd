/*
 * Screen for watchlist sync that does no sync work itself: it inflates the layout, wires the
 * toolbar back button and hands all other work to a WatchlistSyncLogic instance. Lifecycle events,
 * state saving, dialog creation and each WatchlistSyncCallbacks method are forwarded to that
 * object. The object is created in onCreateGuarded, so every other forwarding method relies on
 * that call having run first.
 */
package cylerel.activity.storage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentWatchlist;

import java.util.Vector;

import app.broker.AppServices;

import q8.WatchlistSyncCallbacks;
import q8.WatchlistSyncLogic;

import utils.LogUtils;

public class WatchlistSyncActivity extends BaseActivity implements WatchlistSyncCallbacks {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Created in onCreateGuarded and used by every later lifecycle and callback method, which read
     * it without a null check.
     */
    private WatchlistSyncLogic m_logic;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.watchlist_sync);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The anonymous subclass supplies the one step the logic object leaves to the screen:
        // asking the current quotes subscription to reload its watchlist.
        m_logic = new WatchlistSyncLogic() {
            @Override
            public void refreshWatchlistView() {
                final QuotesSubscription quotesSubscription = AppServices.getSubscriptionManager().quotesSubscription();

                LogUtils.logInfo("refreshWatchlistView()  qSubscription=" + quotesSubscription);
                // There may be no quotes subscription; then nothing is refreshed.
                if (quotesSubscription != null) {
                    quotesSubscription.refreshWatchlist();
                }
            }
        };

        // Runs after setContentView so the decor view passed here already holds the inflated
        // layout that the logic object uses.
        m_logic.onCreate(this, getWindow().getDecorView(), savedInstanceState);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        // Saved state is applied to the logic object after the base class has restored its own.
        m_logic.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The logic object gets the first chance at each dialog id; when it returns null, the base
        // class builds the dialog instead.
        final Dialog dlg = m_logic.onCreateDialog(id);

        if (dlg != null) {
            return dlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded after the base class pause, so the base class finishes its own pause handling
        // before the logic object pauses.
        m_logic.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        m_logic.onPostCreate(savedInstanceState);
    }

    /**
     * From here on each callback method forwards straight to the logic object with the same
     * arguments and return value.
     */
    @Override
    public void checkMergeStartButtonEnabled() {
        m_logic.checkMergeStartButtonEnabled();
    }

    @Override
    public void dismissDownloadProgressDialog(boolean ok) {
        m_logic.dismissDownloadProgressDialog(ok);
    }

    @Override
    public boolean numWatchlistsExceeded() {
        return m_logic.numWatchlistsExceeded();
    }

    @Override
    public void showNotFoundInfo() {
        m_logic.showNotFoundInfo();
    }

    @Override
    public void handleRebuildWatchlists(Vector<PersistentWatchlist> remoteWatchlists, boolean doClearLocals) {
        m_logic.handleRebuildWatchlists(remoteWatchlists, doClearLocals);
    }

    @Override
    public void setDownloadProgress(int progress) {
        m_logic.setDownloadProgress(progress);
    }
}
