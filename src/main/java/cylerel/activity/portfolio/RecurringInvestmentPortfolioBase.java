/*
 * Tracks recurring-investment records while subscribed and passes portfolio updates to the bound
 * fragment's counter callback. Records are read from a local store on the UI thread; the store is
 * cleared and closed after each read. A listener is attached to each record; finished records are
 * detached, sent, dropped and the rows refreshed. Unsubscribing posts removeCancelled and
 * unregisters the portfolio and recurring listeners. Binding a fragment reloads records, takes its
 * counter callback and replays the last portfolio update.
 */
package cylerel.activity.portfolio;

import control.Control;
import control.Record;
import control.RecordListener;

import database.RecurringRecordsDb;

import util.StringUtils;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.TwsApp;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.recurringinvestment.RecurringInvestmentChangeListener;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import fields.FieldIds;
import fields.FieldSet;

import oca.OcaFragmentCallbacks;

import portfolio.PortfolioEventBus;
import portfolio.PortfolioListener;
import portfolio.PortfolioUpdates;

import storage.RecordEntry;

public abstract class RecurringInvestmentPortfolioBase extends StatefulSubscriptionActivity {
    /**
     * Attached to each tracked record; each change is posted to the UI thread before it is
     * handled.
     */
    public final RecordListener recordCallback;

    public final PortfolioListener portfolioListener;
    /**
     * The records being tracked, replaced by applyLoadedRecords and shortened as records finish;
     * getRecordList returns this same list, not a copy.
     */
    public final List<Record> records = new ArrayList<>();

    public CounterCallback counterCallback;
    /**
     * Any recurring-investment change leads to updateRecurringData on the main thread.
     */
    public final RecurringInvestmentChangeListener recurringListener =
            this::runCheckStates;
    /**
     * The last portfolio update, replayed to a newly bound fragment's counter callback and cleared
     * on unsubscribe.
     */
    public PortfolioUpdates.Update selectedPosition;
    public final RecurringRecordsDb investmentStore;

    public RecurringInvestmentPortfolioBase(BaseSubscription.SubscriptionKey key) {
        super(key);
        investmentStore = new RecurringRecordsDb(TwsApp.getInstance().getApplicationContext());
        recordCallback = new RecordListener() {
            public final void onRecordUpdate(Record record) {
                // A finished record is sent only if detaching its listener succeeded, but it is
                // removed from the list and the rows refreshed either way; unfinished records go
                // to the bound fragment only if it implements OcaFragmentCallbacks.
                if (record.isFinished()) {
                    if (record.removeListener(this, true)) {
                        saveRecords(Collections.singletonList(record));
                    }
                    getRecords(RecurringInvestmentPortfolioBase.this).remove(record);
                    refreshRows();
                } else {
                    ActivityFeatures fragment = getBoundFragment();
                    if (fragment instanceof OcaFragmentCallbacks) {
                        ((OcaFragmentCallbacks) fragment).updateFromRecord(record);
                    }
                }
            }

            @Override
            public FieldSet getFieldSet() {
                // Each record listener asks for a fresh field set from createColumnsKey.
                return createColumnsKey();
            }

            @Override
            public void onRecordChanged(final Record record) {
                RecordListener.super.onRecordChanged(record);
                postToUi(() -> onRecordUpdate(record));
            }
        };

        portfolioListener = new PortfolioListener() {
            @Override
            public void onAccountChanged(String account) {
                // An account change sends null to the counter callback, and the selected position
                // is left unchanged.
                BaseTwsPlatform.runOnMain(this::resetCounter);
            }

            @Override
            public void onUpdate(final PortfolioUpdates.Update update) {
                // Each update is sent to the counter callback and then kept as the selected
                // position, both on the main thread.
                BaseTwsPlatform.runOnMain(() -> applyUpdate(update));
            }

            public final void resetCounter() {
                notifyCounterCallback(RecurringInvestmentPortfolioBase.this, null);
            }

            public final void applyUpdate(final PortfolioUpdates.Update update) {
                notifyCounterCallback(RecurringInvestmentPortfolioBase.this, update);
                setSelectedPosition(RecurringInvestmentPortfolioBase.this, update);
            }
        };
    }

    public static List<Record> getRecords(RecurringInvestmentPortfolioBase base) {
        return base.records;
    }

    public static void setSelectedPosition(RecurringInvestmentPortfolioBase base, PortfolioUpdates.Update update) {
        base.selectedPosition = update;
    }

    public static void notifyCounterCallback(RecurringInvestmentPortfolioBase base, PortfolioUpdates.Update update) {
        base.notifyPosition(update);
    }

    public abstract void refreshRows();

    public FieldSet createColumnsKey() {
        return new FieldSet(
                FieldIds.t,
                FieldIds.y,
                FieldIds.f,
                FieldIds.x,
                FieldIds.V,
                FieldIds.X,
                FieldIds.P1,
                FieldIds.b1,
                FieldIds.X1);
    }

    public List<Record> loadRecords() {
        // Each stored entry's key rebuilds a record, and finished ones are dropped; the store is
        // then cleared and closed, so every stored entry is consumed by this read.
        List<Record> loadedRecords =
                investmentStore.getAll().stream()
                        .map(RecurringInvestmentPortfolioBase::toRecord)
                        .filter(RecurringInvestmentPortfolioBase::isNotFinished)
                        .collect(Collectors.toList());
        investmentStore.clear();
        investmentStore.close();
        return loadedRecords;
    }

    public static Record toRecord(RecordEntry stored) {
        return Control.getInstance().buildRecordByCode(stored.getKey());
    }

    public static boolean isNotFinished(Record s) {
        return !s.isFinished();
    }

    private void addMatchingRecords() {
        // Walks the list from the end; only records whose addListener returns true are sent, all
        // in one saveRecords call.
        if (records.isEmpty()) return;

        final List<Record> backedUp = new ArrayList<>();

        for (int i = records.size() - 1; i >= 0; i--) {
            final Record r = records.get(i);
            if (r.addListener(recordCallback, true)) {
                backedUp.add(r);
            }
        }
        saveRecords(backedUp);
    }

    public final void reloadAsync() {
        postToUi(this::applyLoadedRecords);
    }

    public final void applyLoadedRecords() {
        final List<Record> recurringRecords = loadRecords();
        // The current records are detached and replaced only when the loaded list differs;
        // listeners are then attached to every record in the list and the rows refreshed in both
        // cases.
        if (!StringUtils.areEqual(records, recurringRecords)) {
            removeCancelled();
            records.clear();
            records.addAll(recurringRecords);
        }
        addMatchingRecords();
        refreshRows();
    }

    public final void updateRecurringData() {
        // The bound fragment must implement PortfolioRecurringHost or the cast throws; no bound
        // fragment means nothing happens.
        final PortfolioRecurringHost fragment = (PortfolioRecurringHost) getBoundFragment();
        if (fragment != null) {
            fragment.updateRecurringInvestmentData();
        }
    }

    public final boolean isCancelable(Record record) {
        // Calling this detaches the record listener as a side effect; the result is whether that
        // removal succeeded.
        return record.removeListener(recordCallback, true);
    }

    public void notifySelected() {
        notifyPosition(selectedPosition);
    }

    public final void notifyPosition(PortfolioUpdates.Update update) {
        // With no bound fragment the update is dropped, though a later notifySelected can replay
        // the stored one.
        if (counterCallback != null) {
            counterCallback.onCounterPosition(update);
        }
    }

    public List<Record> getRecordList() {
        return records;
    }

    public void saveRecords(List<Record> records) {
        // An empty list sends nothing.
        if (!records.isEmpty()) {
            Control.getInstance().sendRecordsList(records);
        }
    }

    public final void removeCancelled() {
        // The filter detaches the listener from every record; only the records where that
        // succeeded are sent.
        saveRecords(records.stream()
                .filter(this::isCancelable)
                .collect(Collectors.toList()));
    }

    public final void runCheckStates() {
        BaseTwsPlatform.runOnMain(this::updateRecurringData);
    }

    @Override
    public void onSubscribe() {
        // Loading is posted to the UI thread, while both listeners are registered at once.
        reloadAsync();
        PortfolioEventBus.getInstance().addListener(portfolioListener);
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onUnsubscribe() {
        // Cancellation runs later on the UI thread, but the listeners are removed right away.
        postToUi(this::removeCancelled);
        PortfolioEventBus.getInstance().removeListener(portfolioListener);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        selectedPosition = null;
    }

    @Override
    public void onFragmentBound(final ActivityFeatures fragment) {
        // After the superclass step, records are reloaded, the fragment's callback is taken
        // through a cast to PortfolioRecurringHost, and the stored position is replayed.
        super.onFragmentBound(fragment);
        reloadAsync();
        counterCallback = ((PortfolioRecurringHost) fragment).getCounterCallback();
        notifySelected();
    }

    @Override
    public void onFragmentUnbound(final ActivityFeatures fragment) {
        super.onFragmentUnbound(fragment);
        // Updates arriving while no fragment is bound are dropped by notifyPosition.
        counterCallback = null;
    }

    public interface CounterCallback {

        /**
         * Gets null when the account changes and the counter should reset.
         */
        void onCounterPosition(PortfolioUpdates.Update update);
    }
}
