package cylerel.shared.ccpcloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ccpcloud.CloudPage;
import ccpcloud.WatchlistStorageHandler;
import ccpcloud.WatchlistStorageMessage;
import cloud.BatchMessage;
import control.Control;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;
import quotes.ChainRequest;
import utils.QuotePageList;

/**
 * Keeps the user's watchlists and scanner pages in the server's cloud storage. Changes made on
 * the device are queued as operations and sent together (35=WB): {"op":"save","pages":text} with
 * pages in PersistentWatchlist's text form, or {"op":"delete","names":[...],"type":"WATCHLIST"|
 * "SCANNER"}. A sync asks for the stored pages (35=WL {"op":"get"}, reply {"pages":text}) and
 * takes them into the user's storage.
 */
public final class WatchlistToCcpStorageMgr {

    /** True while changes wait to be sent. */
    public static volatile boolean hasUnsavedChanges;

    private static final List<JSONObject> s_pending = new ArrayList<>();
    private static volatile boolean s_importDialogAnswered;

    /** Which tab the watchlist library opens on. */
    public enum LibraryTab {
        USER,
        SYSTEM
    }

    /** Result of a flush. */
    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    /** Told when a sync ends: whether it worked and whether local changes are still unsent. */
    public abstract static class SyncListener {
        public abstract void onSyncFinished(boolean syncOk, boolean unsyncedData);

        /** With nothing to send, a sync that cannot reach the server still ends the wait. */
        public void checkLocal() {
            if (!hasUnsavedChanges && !Control.getInstance().isLoggedIn()) {
                onSyncFinished(false, false);
            }
        }
    }

    /** The local changes of one upload and who hears how it went. */
    public static final class Upload {
        final List<JSONObject> operations;
        final SyncListener listener;

        Upload(List<JSONObject> operations, SyncListener listener) {
            this.operations = operations;
            this.listener = listener;
        }
    }

    private WatchlistToCcpStorageMgr() {
    }

    // ---- queueing local changes

    public static void saveWatchlists(List pages, boolean saveOnUpgrade) {
        queueSave(pages);
    }

    public static void saveScanners(List pages) {
        queueSave(pages);
    }

    public static void deleteWatchlists(List pages) {
        queueDelete(pages, QuotePageType.WATCHLIST);
    }

    public static void deleteScanners(List pages) {
        queueDelete(pages, QuotePageType.SCANNER);
    }

    private static void queueSave(List pages) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        JSONObject op = new JSONObject();
        try {
            op.put("op", "save");
            op.put("pages", PersistentWatchlist.serialize(pages));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue(op);
    }

    private static void queueDelete(List pages, QuotePageType type) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        JSONArray names = new JSONArray();
        for (Object page : pages) {
            names.put(((CloudPage) page).getName());
        }
        JSONObject op = new JSONObject();
        try {
            op.put("op", "delete");
            op.put("names", names);
            op.put("type", type.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue(op);
    }

    private static void queue(JSONObject op) {
        synchronized (s_pending) {
            s_pending.add(op);
            hasUnsavedChanges = true;
        }
        flush(null);
    }

    private static List<JSONObject> takePending() {
        synchronized (s_pending) {
            List<JSONObject> ops = new ArrayList<>(s_pending);
            s_pending.clear();
            return ops;
        }
    }

    private static void requeue(List<JSONObject> ops) {
        synchronized (s_pending) {
            s_pending.addAll(0, ops);
            hasUnsavedChanges = true;
        }
    }

    // ---- sending

    /** Sends the queued changes; the callback (may be null) hears how it went. */
    public static void flush(final ResultCallback callback) {
        final List<JSONObject> ops = takePending();
        if (ops.isEmpty()) {
            hasUnsavedChanges = false;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        String requestId = Control.getInstance().sendWatchlistBatch(new BatchMessage(new JSONArray(ops)), new WatchlistStorageHandler.Callback() {
            @Override
            public void onResult(JSONObject result) {
                synchronized (s_pending) {
                    hasUnsavedChanges = !s_pending.isEmpty();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                requeue(ops);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        if (requestId == null) {
            requeue(ops);
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /** The changes made while offline, to send on login. */
    public static Upload prepareUpload(SyncListener listener) {
        return new Upload(takePending(), listener);
    }

    public static void upload(Upload upload) {
        if (upload.operations.isEmpty()) {
            return;
        }
        requeue(upload.operations);
        flush(null);
    }

    /** Takes the stored pages into the user's storage, then tells the listener. */
    public static void sync(final SyncListener listener) {
        JSONObject get = new JSONObject();
        try {
            get.put("op", "get");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String requestId = Control.getInstance().sendWatchlistStorage(new WatchlistStorageMessage(get), new WatchlistStorageHandler.Callback() {
            @Override
            public void onResult(JSONObject result) {
                String text = result.optString("pages", null);
                if (text != null) {
                    UserPersistentStorage storage = UserPersistentStorage.getInstance();
                    if (storage != null) {
                        QuotePageList pages = new QuotePageList();
                        pages.addAll(PersistentWatchlist.parse(text));
                        UserPersistentStorage.setQuotePages(storage, pages);
                    }
                }
                listener.onSyncFinished(true, hasUnsavedChanges);
            }

            @Override
            public void onError(String error) {
                listener.onSyncFinished(false, hasUnsavedChanges);
            }
        });
        if (requestId == null) {
            listener.onSyncFinished(false, hasUnsavedChanges);
        }
    }

    /** Sends the given pages, then runs the action whatever the outcome. */
    public static void syncWatchlists(List<PersistentWatchlist> pages, final Runnable then) {
        queueSaveQuiet(pages);
        flush(new ResultCallback() {
            @Override
            public void onSuccess() {
                then.run();
            }

            @Override
            public void onFailure() {
                then.run();
            }
        });
    }

    /** Sends the given pages (with any queued changes); the callback hears how it went. */
    public static void exportWatchlists(List<PersistentWatchlist> pages, ResultCallback callback) {
        queueSaveQuiet(pages);
        flush(callback);
    }

    private static void queueSaveQuiet(List pages) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        JSONObject op = new JSONObject();
        try {
            op.put("op", "save");
            op.put("pages", PersistentWatchlist.serialize(pages));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (s_pending) {
            s_pending.add(op);
            hasUnsavedChanges = true;
        }
    }

    /** The user's pages with this name. */
    public static Iterable<PersistentWatchlist> getWatchlists(String name) {
        List<PersistentWatchlist> found = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            for (Object page : storage.getQuotePages()) {
                if (page instanceof PersistentWatchlist && name != null && name.equals(((PersistentWatchlist) page).getName())) {
                    found.add((PersistentWatchlist) page);
                }
            }
        }
        return found;
    }

    /**
     * Saves the contracts of a stored scanner page as a new watchlist named after its header; the
     * callback gets the watchlist's name, or a message when there is nothing to save.
     */
    public static void saveWatchlist(String scannerStorageName, String header, boolean readOnly, cylerel.activity.selectcontract.ResultCallback callback) {
        PersistentWatchlist scanner = null;
        for (PersistentWatchlist page : getWatchlists(scannerStorageName)) {
            scanner = page;
        }
        if (scanner == null || scanner.quotes().isEmpty()) {
            callback.onMessage("Nothing to save from " + (header != null ? header : scannerStorageName));
            return;
        }
        String name = header != null && !header.isEmpty() ? header : scannerStorageName;
        PersistentWatchlist watchlist = new PersistentWatchlist(name, QuotePageType.WATCHLIST, (Collection) scanner.quotes());
        watchlist.setModified();
        List<PersistentWatchlist> pages = new ArrayList<>();
        pages.add(watchlist);
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.getQuotePages().add(watchlist);
        }
        saveWatchlists(pages, false);
        callback.onSuccess(name);
    }

    /** The user answered the question to import watchlists; it is not asked again this session. */
    public static void onImportDialogAnswered() {
        s_importDialogAnswered = true;
    }

    public static boolean isImportDialogAnswered() {
        return s_importDialogAnswered;
    }

    /** Logout: queued changes, answers and the watchlists' tracker belong to the user who left. */
    public static void onLogout() {
        synchronized (s_pending) {
            s_pending.clear();
            hasUnsavedChanges = false;
        }
        s_importDialogAnswered = false;
        ChainRequest.setWatchlists(null);
    }
}
