/*
 * Drives the watchlist sync screen through its activity lifecycle. onCreate binds the checkbox and
 * start button and restores state, onPostCreate settles a download left from an earlier instance,
 * and the save/restore pair carries the checkbox and the in-progress flag. startDownload sends a
 * get request, shows a progress dialog and disables the button; the reply is moved to the UI
 * thread and either shows the not-found dialog or rebuilds the stored pages, which are merged or
 * replaced, truncated to ChainRequest.maxPages and saved before the host refreshes. m_inProgress
 * gates everything: it is set when a request starts and cleared by dismissDownloadProgressDialog
 * on success, on error or when the send fails.
 */
package q8;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ccpcloud.WatchlistStorageHandler;
import ccpcloud.WatchlistStorageMessage;
import control.Control;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;
import quotes.ChainRequest;
import utils.LogUtils;

/**
 * The watchlist sync screen's logic: the start button downloads the user's watchlists kept on
 * the server (35=WL {"op":"get"}) and puts them in place of the local ones (the "replace local
 * watchlists" box) or merges them in (a downloaded watchlist replaces the local one of the same
 * name, the others are added). At most ChainRequest.maxPages watchlists are kept; the rest are
 * dropped and the user is told. The host refreshes the watchlist view (refreshWatchlistView).
 */
public abstract class WatchlistSyncLogic implements WatchlistSyncCallbacks {
    public static final int DOWNLOAD_PROGRESS_DIALOG = 301;
    public static final int NOT_FOUND_DIALOG = 302;
    public static final int EXCEEDED_DIALOG = 303;
    private static final String STATE_CLEAR_LOCALS = "watchlistSync.clearLocals";
    private static final String STATE_IN_PROGRESS = "watchlistSync.inProgress";

    private Activity m_activity;
    private CheckBox m_clearLocals;
    private View m_startButton;
    private ProgressDialog m_progressDialog;
    /**
     * The last progress value, kept so that a progress dialog created or recreated later starts
     * from it.
     */
    private int m_progress;
    private boolean m_inProgress;
    private boolean m_resumed;
    /**
     * How many pages the last rebuild cut to stay within maxPages; numWatchlistsExceeded reads it.
     */
    private int m_dropped;

    /** The watchlists changed: the host shows them again. */
    public abstract void refreshWatchlistView();

    public void onCreate(Activity activity, View root, Bundle savedInstanceState) {
        m_activity = activity;
        m_clearLocals = root.findViewById(R.id.watchlist_sync_clear_locals);
        m_startButton = root.findViewById(R.id.watchlist_sync_start);
        // The layout may lack the button, so every later use checks it for null as well.
        if (m_startButton != null) {
            m_startButton.setOnClickListener(v -> startDownload());
        }
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        // A download started by an earlier instance reports to that instance only.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_IN_PROGRESS, false)) {
            dismissDownloadProgressDialog(false);
        }
        checkMergeStartButtonEnabled();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (m_clearLocals != null) {
            m_clearLocals.setChecked(savedInstanceState.getBoolean(STATE_CLEAR_LOCALS, false));
        }
        // When the key is missing, the current value is kept.
        m_inProgress = savedInstanceState.getBoolean(STATE_IN_PROGRESS, m_inProgress);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_CLEAR_LOCALS, clearLocals());
        outState.putBoolean(STATE_IN_PROGRESS, m_inProgress);
    }

    public void onResume() {
        m_resumed = true;
        checkMergeStartButtonEnabled();
    }

    public void onPause() {
        m_resumed = false;
    }

    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DOWNLOAD_PROGRESS_DIALOG:
                m_progressDialog = new ProgressDialog(m_activity);
                m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                m_progressDialog.setMessage(m_activity.getString(R.string.p01_watchlist_sync_downloading));
                // The dialog is not cancelable: only the reply or a failure closes it, and either
                // one also resets m_inProgress.
                m_progressDialog.setCancelable(false);
                m_progressDialog.setMax(100);
                m_progressDialog.setProgress(m_progress);
                return m_progressDialog;
            case NOT_FOUND_DIALOG:
                return new AlertDialog.Builder(m_activity)
                        .setMessage(R.string.p01_watchlist_sync_not_found)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case EXCEEDED_DIALOG:
                return new AlertDialog.Builder(m_activity)
                        .setMessage(m_activity.getString(R.string.p01_watchlist_sync_exceeded, ChainRequest.maxPages))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            default:
                return null;
        }
    }

    public boolean clearLocals() {
        return m_clearLocals != null && m_clearLocals.isChecked();
    }

    public boolean isInProgress() {
        return m_inProgress;
    }

    /** Asks the server for the user's watchlists; the reply rebuilds the local ones. */
    public void startDownload() {
        // A second tap while a request runs is ignored.
        if (m_inProgress) {
            return;
        }
        m_inProgress = true;
        m_progress = 0;
        checkMergeStartButtonEnabled();
        showDialog(DOWNLOAD_PROGRESS_DIALOG);
        JSONObject get = new JSONObject();
        try {
            get.put("op", "get");
        } catch (JSONException e) {
            // Putting a string under a non-null key does not throw, so the checked exception is
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Captured now, so the reply uses the checkbox as it was at the tap and not as it is when
        // the reply arrives.
        final boolean clearLocals = clearLocals();
        String requestId = Control.getInstance().sendWatchlistStorage(new WatchlistStorageMessage(get), new WatchlistStorageHandler.Callback() {
            @Override
            public void onResult(JSONObject result) {
                // The server sends all pages as one string under "pages"; a missing key hands an
                // empty string to the parser.
                String text = result.optString("pages", "");
                final Vector<PersistentWatchlist> remote = new Vector<>();
                for (Object page : PersistentWatchlist.parse(text)) {
                    remote.add((PersistentWatchlist) page);
                }
                // Parsing runs inside the callback; only the screen work moves to the UI thread.
                runOnUi(() -> onDownloaded(remote, clearLocals));
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("WatchlistSyncLogic: download failed: " + error);
                runOnUi(() -> dismissDownloadProgressDialog(false));
            }
        });
        // A null id is treated as a request that was not sent, so the dialog closes and the button
        // is re-enabled now.
        if (requestId == null) {
            dismissDownloadProgressDialog(false);
        }
    }

    /** The downloaded watchlists arrived. */
    public void onDownloaded(Vector<PersistentWatchlist> remote, boolean clearLocals) {
        // The bar is filled before the dialog closes, so m_progress ends at 100.
        setDownloadProgress(100);
        dismissDownloadProgressDialog(true);
        // An empty download means the server keeps none, and the local pages stay untouched.
        if (remote.isEmpty()) {
            showNotFoundInfo();
            return;
        }
        handleRebuildWatchlists(remote, clearLocals);
    }

    @Override
    public void checkMergeStartButtonEnabled() {
        if (m_startButton != null) {
            m_startButton.setEnabled(!m_inProgress);
        }
    }

    @Override
    public void dismissDownloadProgressDialog(boolean ok) {
        m_inProgress = false;
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
        }
        checkMergeStartButtonEnabled();
        if (!ok) {
            LogUtils.logInfo("WatchlistSyncLogic: watchlists not downloaded");
        }
    }

    @Override
    public boolean numWatchlistsExceeded() {
        return m_dropped > 0;
    }

    @Override
    public void showNotFoundInfo() {
        showDialog(NOT_FOUND_DIALOG);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleRebuildWatchlists(Vector<PersistentWatchlist> remoteWatchlists, boolean doClearLocals) {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            LogUtils.logError("WatchlistSyncLogic.handleRebuildWatchlists: no user storage");
            return;
        }
        List<Object> pages = new ArrayList<>();
        // Merge: a local watchlist whose name a downloaded one shares is dropped, and the other
        // local items, including those that are not watchlists, are kept in order. Example: local
        // [A, B, note] and remote [B, C] give [A, note, B, C].
        if (!doClearLocals) {
            for (Object local : storage.getQuotePages()) {
                if (!(local instanceof PersistentWatchlist) || indexOfName(remoteWatchlists, ((PersistentWatchlist) local).getName()) < 0) {
                    pages.add(local);
                }
            }
        }
        pages.addAll(remoteWatchlists);
        // Downloaded pages come last, so truncation cuts them first: with maxPages 20 and 23
        // pages, m_dropped is 3 and the last 3 pages go.
        m_dropped = Math.max(0, pages.size() - ChainRequest.maxPages);
        if (m_dropped > 0) {
            // The sublist is copied so the list handed to storage is not a view of the longer one.
            pages = new ArrayList<>(pages.subList(0, ChainRequest.maxPages));
        }
        // The refresh callback is moved to the UI thread before it reaches the host.
        storage.saveQuotePages(pages, false, () -> runOnUi(this::refreshWatchlistView));
        // The exceeded dialog is shown without waiting for the save callback.
        if (numWatchlistsExceeded()) {
            showDialog(EXCEEDED_DIALOG);
        }
    }

    private static int indexOfName(List<PersistentWatchlist> pages, String name) {
        for (int i = 0; i < pages.size(); i++) {
            // Null names never match, and names are compared exactly, case included.
            if (pages.get(i).getName() != null && pages.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setDownloadProgress(int progress) {
        // The value is stored even without a dialog, so a dialog created later shows it.
        m_progress = progress;
        if (m_progressDialog != null) {
            m_progressDialog.setProgress(progress);
        }
    }

    @SuppressWarnings("deprecation")
    private void showDialog(int id) {
        // Skipped when there is no activity or while it is finishing.
        if (m_activity != null && !m_activity.isFinishing()) {
            m_activity.showDialog(id);
        }
    }

    /**
     * Without an activity the task runs on the calling thread.
     */
    private void runOnUi(Runnable r) {
        if (m_activity != null) {
            m_activity.runOnUiThread(r);
        } else {
            r.run();
        }
    }
}
