package cylerel.activity.quotes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import android.app.Activity;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import quotes.QuotesRow;
import quotes.RowListener;
import scanner.ScanParams;
import scanner.ScanSnapshotCallback;
import utils.LogUtils;

import conid.ConidKey;
import control.Control;
import control.Record;
import fields.FieldIds;
import fields.FieldSet;
import marketdata.OrderSubscription;
import cylerel.shared.persistent.UserPersistentStorage;
import quotes.ChainRequest;
import quotes.QuotesPage;

/**
 * The subscription of the quotes screen (and, through subclasses, of the option chain): keeps the
 * page tracker, the symbols waiting to be added to the current page, and what the screen must do
 * when it comes back (resubscribe, refresh, redraw the pages).
 */
public class QuotesSubscription extends QuotesData {
    private final List<String> m_pendingSymbols = new ArrayList<>();
    private volatile boolean m_pageTrackerUpdated;
    private volatile boolean m_forceResubscribe;
    private volatile boolean m_refreshPending;
    private volatile boolean m_pageCopyInProgress;
    private volatile boolean m_active = true;
    /** The row listener of the screen; kept here so a recreated screen gets the same one. */
    private RowListener m_rowListener;
    private volatile QuotesRow m_selectedRow;
    /** The fields a quotes row shows, and its contract's kind (the details it opens are laid out by kind). */
    public static final FieldSet QUOTE_FIELDS = new FieldSet(FieldIds.SYMBOL, FieldIds.LAST_PRICE, FieldIds.CHANGE,
            FieldIds.CHANGE_PERCENT, FieldIds.BID, FieldIds.ASK, FieldIds.BID_SIZE, FieldIds.ASK_SIZE,
            FieldIds.VOLUME, FieldIds.MARKET_DATA_STATUS, FieldIds.SEC_TYPE);

    private final List<Record> m_quoteRecords = new ArrayList<>();
    // Asks for the quote fields of the streamed records (their changes reach the rows through the records).
    private final OrderSubscription m_quoteFields = new OrderSubscription(null, QUOTE_FIELDS);

    public QuotesSubscription(SubscriptionKey key, String conid) {
        super(key, conid);
    }

    @Override
    public ChainRequest createChainRequest(String conid) {
        ChainRequest tracker = storedWatchlists(conid);
        ChainRequest.setWatchlists(tracker);
        return tracker;
    }

    /** The user's stored watchlists, as the quotes screen shows them: read on load, written back on save. */
    public static ChainRequest storedWatchlists(String conid) {
        ChainRequest tracker = new ChainRequest(conid) {
            @Override
            public void load() {
                UserPersistentStorage storage = UserPersistentStorage.getInstance();
                setStoredPages(storage != null ? storage.getQuotePages() : null);
                super.load();
            }
        };
        tracker.setSaveAction(() -> {
            UserPersistentStorage storage = UserPersistentStorage.getInstance();
            if (storage != null) {
                storage.saveQuotePages(tracker.toStoredPages(), false, null);
            }
        });
        return tracker;
    }

    /** False for screens whose rows do not come from a quotes page (the option chain). */
    public boolean usesQuotesPage() {
        return true;
    }

    /** The stored watchlists were changed elsewhere: the pages are read again when the screen resumes. */
    public void setDirty(boolean dirty) {
        setReloadPending(dirty);
    }

    /**
     * The stored watchlists were rebuilt (from the server): an active screen reads them again and
     * streams the current page's quotes afresh; an inactive one does so when it resumes.
     */
    public void refreshWatchlist() {
        if (m_active && isSubscribed()) {
            pageTracker().reload(true);
            setPageTrackerUpdated(true);
            subscribeQuotes();
        } else {
            setDirty(true);
        }
    }

    /** True when the pages changed since the screen last drew its page swiper. */
    public boolean isPageTrackerUpdated() {
        return m_pageTrackerUpdated;
    }

    public void setPageTrackerUpdated(boolean updated) {
        m_pageTrackerUpdated = updated;
    }

    /** The next subscribe drops and makes again the market-data subscription of the page. */
    public boolean isForceResubscribe() {
        return m_forceResubscribe;
    }

    public void setForceResubscribe(boolean force) {
        m_forceResubscribe = force;
    }

    public boolean needsRefresh() {
        return m_refreshPending;
    }

    public void setRefreshPending(boolean pending) {
        m_refreshPending = pending;
    }

    public boolean isPageCopyInProgress() {
        return m_pageCopyInProgress;
    }

    public void setPageCopyInProgress(boolean inProgress) {
        m_pageCopyInProgress = inProgress;
    }

    /** A symbol found for a blank row, to be added to the current page. */
    public synchronized void addSymbol(String symbol) {
        if (symbol != null && !m_pendingSymbols.contains(symbol)) {
            m_pendingSymbols.add(symbol);
        }
    }

    public synchronized boolean hasPendingAdds() {
        return !m_pendingSymbols.isEmpty();
    }

    public boolean isActive() {
        return m_active;
    }

    /** An inactive screen (another one opened over it) keeps its data but is not subscribed. */
    public void setActive(boolean active) {
        m_active = active;
        if (!active) {
            unsubscribe();
        }
    }

    /** Makes the screen active again and subscribes its current page. */
    public void activateSubscription() {
        m_active = true;
        subscribe();
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        subscribeQuotes();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        unsubscribeQuotes();
    }

    /**
     * Streams the market data of the current page's contracts: each row gets its record, and the
     * records go to the server in one market-data request (replacing the previous page's).
     */
    public void subscribeQuotes() {
        unsubscribeQuotes();
        QuotesPage page = pageTracker().currentPage();
        if (page == null) {
            return;
        }
        List<Record> records = new ArrayList<>();
        for (ConidKey key : page.rows()) {
            if (!key.isDefined()) {
                continue;
            }
            Record record = Control.getInstance().buildRecordForRequest(key.conidExchange());
            if (record != null) {
                key.setRecord(record);
                record.addListener(m_quoteFields);
                record.subscribe(this);
                records.add(record);
            }
        }
        synchronized (m_quoteRecords) {
            m_quoteRecords.addAll(records);
        }
        if (!records.isEmpty()) {
            Control.getInstance().sendRecordsList(records);
        }
    }

    @Override
    public void subscribeRows() {
        boolean streaming;
        boolean rowsNotStreamed = false;
        QuotesPage page = pageTracker().currentPage();
        synchronized (m_quoteRecords) {
            streaming = !m_quoteRecords.isEmpty();
            // a row added to the page since (its contract has no streamed record yet)
            for (ConidKey key : page != null ? page.rows() : new ArrayList<ConidKey>()) {
                rowsNotStreamed |= key.isDefined() && !m_quoteRecords.contains(key.record());
            }
        }
        if (m_active && (m_forceResubscribe || !streaming || rowsNotStreamed)) {
            m_forceResubscribe = false;
            subscribeQuotes();
        }
    }

    public void unsubscribeQuotes() {
        synchronized (m_quoteRecords) {
            for (Record record : m_quoteRecords) {
                record.removeListener(m_quoteFields);
                record.unsubscribe(this);
            }
            m_quoteRecords.clear();
        }
    }

    /** Runs the task on the UI thread (at once when called there). */
    public void postTask(Runnable task) {
        runOnUi(task);
    }

    /** The pages' data came from elsewhere (an option chain's strikes): the tracker need not load. */
    public void onDataLoaded() {
        pageTracker().setInitialized(true);
    }

    /** The pages have been loaded (the loading sign of the screen stops). */
    public boolean isLoadingFinished() {
        ChainRequest tracker = pageTracker();
        return tracker != null && !tracker.shouldLoad();
    }

    /** A row may be added to an empty user page (screens whose rows come from a quotes page). */
    public boolean allowsEmptyPageAdd() {
        return usesQuotesPage();
    }

    /** Runs the action (opening the record's contract) while the screen is still there. */
    public void checkAndRun(Activity activity, Record record, Runnable action) {
        if (activity == null || activity.isFinishing() || record == null) {
            LogUtils.logInfo("QuotesSubscription.checkAndRun: no screen or record, not run");
            return;
        }
        activity.runOnUiThread(action);
    }

    private static boolean cloudQuestionPending() {
        return Control.instance().features().allowCloud() && !WatchlistToCcpStorageMgr.isImportDialogAnswered();
    }

    /** The local watchlists have changes not in the cloud yet: the user is asked to import them there. */
    public boolean askConfirmS3Import() {
        return cloudQuestionPending() && WatchlistToCcpStorageMgr.hasUnsavedChanges;
    }

    /** The user answered the import question: yes stores the pages in the cloud. */
    public void onS3ImportConfirmed(boolean confirmed) {
        ChainRequest tracker = pageTracker();
        if (confirmed && tracker != null) {
            WatchlistToCcpStorageMgr.saveWatchlists(tracker.toStoredPages(), false);
        }
    }

    /** A user page uses the id of a predefined (reserved) page: the user library should sort it out. */
    public boolean reservedIdsFound() {
        ChainRequest tracker = pageTracker();
        if (!cloudQuestionPending() || tracker == null) {
            return false;
        }
        Set<String> reserved = new LinkedHashSet<>();
        for (QuotesPage page : tracker.pages()) {
            if (page.isPredefined() && page.id() != null) {
                reserved.add(page.id());
            }
        }
        for (QuotesPage page : tracker.pages()) {
            if (!page.isPredefined() && reserved.contains(page.id())) {
                return true;
            }
        }
        return false;
    }

    /** Only the region's default (predefined) watchlists are there: the system library is offered. */
    public boolean regionDefaultWatchlistsImported() {
        ChainRequest tracker = pageTracker();
        if (!cloudQuestionPending() || tracker == null || tracker.pages().isEmpty()) {
            return false;
        }
        for (QuotesPage page : tracker.pages()) {
            if (!page.isPredefined()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasRowListener() {
        return m_rowListener != null;
    }

    public RowListener rowListener() {
        return m_rowListener;
    }

    public void setRowListener(RowListener listener) {
        m_rowListener = listener;
    }

    /** The row the screen acts on (null: none, e.g. after the pages were rebuilt). */
    public QuotesRow selectedRow() {
        return m_selectedRow;
    }

    public void setSelectedRow(QuotesRow row) {
        m_selectedRow = row;
    }

    /**
     * The clarification tokens (sec types) of the streamed contracts that have a clarification,
     * each once, in page order.
     */
    public List<String> clarifications() {
        Set<String> tokens = new LinkedHashSet<>();
        synchronized (m_quoteRecords) {
            for (Record record : m_quoteRecords) {
                String url = record.clarificationUrl();
                String secType = record.secType();
                if (url != null && !url.isEmpty() && secType != null) {
                    tokens.add(secType);
                }
            }
        }
        return new ArrayList<>(tokens);
    }

    /**
     * Runs the scan; its contracts become a new page (named after the scan code) that is shown
     * when the screen refreshes.
     */
    public void applyScanner(ScanParams params) {
        if (params == null) {
            return;
        }
        Control.getInstance().requestSnapshotForScan(params, new ScanSnapshotCallback() {
            @Override
            public void onError(String[] errors) {
                LogUtils.logError("QuotesSubscription.applyScanner: " + (errors != null && errors.length > 0 ? errors[0] : "scanner error"));
            }

            @Override
            public void onResult(List<String> results) {
                runOnUi(() -> {
                    ChainRequest tracker = pageTracker();
                    String name = params.getScanCode() != null ? params.getScanCode() : "Scanner";
                    if (tracker == null || !tracker.canAddPage(name)) {
                        LogUtils.logError("QuotesSubscription.applyScanner: no page for " + name);
                        return;
                    }
                    QuotesPage page = tracker.addPage(name);
                    for (String conidEx : results) {
                        ChainRequest.addRow(page, new ConidKey(conidEx));
                    }
                    tracker.save();
                    setPageTrackerUpdated(true);
                    setForceResubscribe(true);
                });
            }
        });
    }

    /** Another page is shown: its market data is subscribed afresh and the tracker saved. */
    public void onPageChanged() {
        m_forceResubscribe = true;
        pageTracker().save();
        if (m_active) {
            subscribe();
        }
    }
}
