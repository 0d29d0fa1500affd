/*
 * Tracks the table's expanded row through an ExpandedRowKey made of the model index and the row's
 * summary, and ties expansion to a ValueStore subscription that subclasses supply. Expanding
 * collapses the previous row, locks the new one, stores its key and subscribes. Collapsing unlocks
 * the row, releases and clears its ExpanderData and unsubscribes rows that are not sortable. Rows
 * can move, so a key is matched by index first and then by searching summaries. Many entry points
 * first call findFirstExpanded to rebuild a null key from a locked row. Expander data is applied
 * on the UI thread through applyUpdate.
 */
package cylerel.shared.ui.table;

import android.view.View;

import control.Control;

import expander.ExpanderData;

import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.ValueStore;

import model.BaseColumnModel;

import util.ExpandedRowKey;
import util.StringUtils;

import utils.LogUtils;

import java.util.List;

public abstract class RowExpander {
    /**
     * A no-op expander that isPresent treats as absent; its expand returns false, so the null
     * subscription is never reached through expand.
     */
    public static final RowExpander EMPTY = new RowExpander() {
        @Override
        public ExpandedRowSubscription getSubscription() {
            return null;
        }

        @Override
        public void refresh() {}

        @Override
        public RowHolder createCell(View itemView, int gravity) { return null; }

        @Override
        public RowHolder createRowCell(View itemView, BaseColumnModel row) { return null; }

        @Override
        public boolean expand(int index, List<BaseColumnModel> rows) { return false; }

        @Override
        public void applyUpdate(ExpanderData data, List<BaseColumnModel> rows, TableHost host) {}
    };

    /**
     * Index and summary of the expanded row, or null when no row is expanded; collapse,
     * findRowByKey and resolveRow can reset it.
     */
    public ExpandedRowKey expandedKey;

    public abstract void refresh();

    public boolean hasKeyAt(int position, List<BaseColumnModel> rows) {
        // Run only so the key is rebuilt; the answer depends only on whether the row at position
        // has a non-empty summary.
        findFirstExpanded(rows);
        return StringUtils.isNotEmpty(rows.get(position).getSummary());
    }

    public void collapseCurrent(List<BaseColumnModel> rows) {
        findFirstExpanded(rows);
        // A null key makes collapse return early, but refresh still runs.
        collapse(rows, expandedKey);
        refresh();
    }

    public boolean expand(int modelIndex, List<BaseColumnModel> rows) {
        return expandRow(modelIndex, rows, false);
    }

    /**
     * With force false, an attempt to expand a row whose new key StringUtils.areEqual matches the
     * current key returns false and changes nothing; for example, with the key at (3, "X"),
     * expanding index 3 named "X" is a no-op unless force is true.
     */
    public final boolean expandRow(int modelIndex, List<BaseColumnModel> rows, boolean force) {
        findFirstExpanded(rows);
        BaseColumnModel model = rows.get(modelIndex);
        String rowName = model.getSummary();

        // Highlighted (aux) rows are refused; the new Exception only records the stack trace for
        // the log.
        if( model.isHighlighted() ) {
            LogUtils.logErrorWithCause("Attempt to expand aux row!", new Exception());
            return false;
        }

        ExpandedRowKey newExpandedKey = new ExpandedRowKey(modelIndex, rowName);
        ExpandedRowKey oldExpandedKey = expandedKey;

        if( !force && StringUtils.areEqual(oldExpandedKey, newExpandedKey) ) {
            return false;
        }

        // The old row is collapsed before the new one is locked, so only one row is locked at a
        // time; collapse nulls expandedKey, which the lines below then set.
        collapse(rows, oldExpandedKey);

        model.setLocked(true);

        expandedKey = newExpandedKey;

        Object key = getSubscription().resolve(model);
        // isLocked() is true at this point, so this always subscribes with the key the
        // subscription resolved for the model.
        setRowExpanded(rowName, key, model.isLocked());
        refresh();

        return true;
    }

    public void resetExpansion(List<BaseColumnModel> rows) {
        ValueStore subscription = getSubscription();
        // Forcibly unsubscribes the current key; unlike collapse, each row's metadata is left in
        // place.
        subscription.unsubscribe(subscription.getKey(), true);
        for (BaseColumnModel row : rows) {
            if( row.isLocked() ) {
                row.setLocked(false);
            }
        }
        expandedKey = null;
        refresh();
    }

    public String getExpandedName() {
        return expandedKey == null ? null : expandedKey.getName();
    }

    public ExpandedRowKey getExpandedKey() {
        return expandedKey;
    }

    public void forceUpdate(String rowName, List<BaseColumnModel> rows) {
        ValueStore subscription = getSubscription();
        if (subscription == null) {
            LogUtils.logError("Row force update while subscription not defined!");
            return;
        }

        if (rowName == null) {
            LogUtils.logError("Row force update while key not defined!");
            return;
        }

        // The old key must be read before findRowByKey, which moves expandedKey to the row's
        // current index or nulls it when the name is gone.
        Object oldKey = subscription.getValue(rowName);

        findRowByKey(rowName, rows, true);

        subscription.clear(oldKey);
    }

    /**
     * Data of the row named id changed: the expanded row is updated when it is that row.
     */
    public void onDataChanged(List<BaseColumnModel> rows, String id, int value) {
        // Only a change to the expanded row forces an update.
        if (id != null && id.equals(getExpandedName())) {
            forceUpdate(id, rows);
        }
    }

    public abstract RowHolder createCell(View itemView, int gravity);

    public abstract RowHolder createRowCell(View itemView, BaseColumnModel row);

    public void onRowUpdated(BaseColumnModel row) {}

    public BaseColumnModel getExpandedRow(List<BaseColumnModel> rows) {
        return resolveRow(expandedKey, rows);
    }

    public static boolean isPresent(RowExpander rowExpander) {
        return rowExpander != null && rowExpander != EMPTY;
    }

    // collapse row and forget all
    public final void collapse(List<BaseColumnModel> rows, ExpandedRowKey loc) {
        // Even when the row can't be found, the key is still cleared below, so the expander
        // forgets the row.
        if( loc == null ) {
            return;
        }

        BaseColumnModel row = resolveRow(loc, rows);
        if( row != null ) {
            row.setLocked(false);
            ExpanderData oldData = row.getMetadata();
            if( oldData != null ) {
                oldData.release();
            }
            row.setMetadata(null);

            // Only non-sortable rows are unsubscribed here; a sortable row is unlocked and loses
            // its metadata but keeps its subscription.
            if( !row.isSortable() ) {
                setRowExpanded(loc.getName(), null, false);
            }
        }
        expandedKey = null;
    }

    // aux (highlighted) rows are never returned, but the key still points to them
    public final BaseColumnModel findRowByKey(String rowName, List<BaseColumnModel> rows, boolean initialize) {
        for( int i = 0; i < rows.size(); i++ ) {
            // The first row whose summary matches wins; with initialize set, the key points at it
            // even when it is highlighted and null is returned.
            if( StringUtils.sameString(rows.get(i).getSummary(), rowName) ) {
                if (initialize) {
                    expandedKey = new ExpandedRowKey(i, rowName);
                }
                BaseColumnModel model = rows.get(i);
                return !model.isHighlighted() ? model : null;
            }
        }

        if (initialize) {
            expandedKey = null;
        }

        return null;
    }

    public void expandRowAt(List<BaseColumnModel> rows, String expandedRowName, int expandedModelIndex) {
        BaseColumnModel row = (expandedModelIndex >= 0 && expandedModelIndex < rows.size() ) ? rows.get(expandedModelIndex) : null;
        // Fast path: the row at the saved index is still locked, its data matches the subscription
        // key and its summary matches. The key is restored and expandRow runs without force, so
        // when the keys compare equal it returns without subscribing again.
        if (row != null && row.isLocked() &&
            StringUtils.areEqual(getSubscription().getKey(), row.getData()) &&
            StringUtils.sameString(expandedRowName, row.getSummary())
        ) {
            expandedKey = new ExpandedRowKey(expandedModelIndex, expandedRowName);
            expandRow(expandedKey.getRowIndex(), rows, false);
        } else {
            // Otherwise the row is searched for by name and expanded again with force at its
            // current index; if it is gone, the key stays null and nothing is expanded.
            findRowByKey(expandedRowName, rows, true);

            if (expandedKey != null) {
                expandRow(expandedKey.getRowIndex(), rows, true);
            }
        }
    }

    public void initExpandedKey(List<BaseColumnModel> rows) {
        // Unlike findFirstExpanded, this overwrites an existing key and accepts a null summary.
        for (int i = 0; i < rows.size(); i++) {
            BaseColumnModel columnModel = rows.get(i);
            if( columnModel.isLocked() ) {
                String summary = columnModel.getSummary();
                expandedKey = new ExpandedRowKey(i, summary);
                break;
            }
        }
    }

    /**
     * The static helpers let the Runnable in applyUpdate reach the instance state and the final
     * methods.
     */
    public static ExpandedRowKey expandedKeyOf(RowExpander rowExpander) {
        return rowExpander.expandedKey;
    }

    public static void collapseFor(RowExpander rowExpander, List<BaseColumnModel> rows, ExpandedRowKey loc) {
        rowExpander.collapse(rows, loc);
    }

    public static BaseColumnModel findRowFor(RowExpander rowExpander, ExpandedRowKey loc, List<BaseColumnModel> rows) {
        return rowExpander.resolveRow(loc, rows);
    }

    public abstract ValueStore getSubscription();

    public final BaseColumnModel findFirstExpanded(List<BaseColumnModel> rows) {
        // Acts only when the key is null; it returns the row only when it has just set the key,
        // and null otherwise, even if a row is expanded. Locked rows with a null summary are
        // skipped.
        if( expandedKey == null ) {
            for (int i = 0, size = rows.size(); i < size; i++ ) {
                BaseColumnModel model = rows.get(i);
                if( model.isLocked() ) {
                    String rowName = model.getSummary();
                    if( rowName != null ) {
                        expandedKey = new ExpandedRowKey(i, rowName);
                        return model;
                    }
                }
            }
        }
        return null;
    }

    public final BaseColumnModel resolveRow(ExpandedRowKey loc, List<BaseColumnModel> rows) {
        if( loc == null ) {
            return null;
        }

        BaseColumnModel row;
        // Example: the key (5, "ABC") after a row above it is removed: row 5 now has another
        // summary, the search finds "ABC" at index 4, and expandedKey becomes (4, "ABC"). This
        // rewrite happens even when loc is not the current key.
        if( loc.getRowIndex() < rows.size() &&
            StringUtils.sameString((row = rows.get(loc.getRowIndex())).getSummary(), loc.getName()) ) {
            return row;
        } else {
            return findRowByKey(loc.getName(), rows, true);
        }
    }

    /**
     * Applies the expander data to the currently expanded row on the UI thread.
     */
    public void applyUpdate(ExpanderData data, List<BaseColumnModel> rows, final TableHost host) {
        // The key is read when the Runnable runs, not when it is posted, so an expansion change
        // made in between is respected.
        host.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExpandedRowKey loc = expandedKeyOf(RowExpander.this);
                if( loc != null ) {
                    BaseColumnModel row = findRowFor(RowExpander.this, loc, rows);
                    // The data is applied only if the row is still locked and the data matches the
                    // row's own data.
                    if( row != null && row.isLocked() && data.matchesData(row.getData()) ) {
                        if( row.canEdit() ) {
                            row.setMetadata(data);
                        } else {
                            // A row that can no longer be edited is collapsed instead of taking
                            // the data; onRowUpdated is called in both cases.
                            LogUtils.logWarning("couldBeExpanded comes with delay - delayed collapse of expanded row");
                            collapseFor(RowExpander.this, rows, loc);
                        }
                        RowExpander.this.onRowUpdated(row);

                        if (Control.isDebugMode()) {
                            LogUtils.logWithFlag("Expander updated" + data.describe(), true);
                        }
                    } else if (Control.isDebugMode()) {
                        LogUtils.logWarning("Failed to apply expander data ROW not found! loc" + loc + data.describe());
                    }
                } else if (Control.isDebugMode()) {
                    LogUtils.logWarning("Expand logic ignore update loc == null!" + data.toShortString());
                }
            }
        });
    }

    public final void updateExpandState(String rowName, Object key, boolean expand, boolean force) {
        ValueStore subscription = getSubscription();
        // An empty or null row name logs an error and returns, as does a missing subscription.
        if (subscription == null || StringUtils.isEmpty(rowName)) {
            LogUtils.logError("Row expand while subscription or key not defined!");
            return;
        }

        // The subscription's current value for the row name is replaced when expanding and
        // released when collapsing.
        Object oldKey = subscription.getValue(rowName);
        if (expand) {
            subscription.subscribe(oldKey, key);
        } else {
            subscription.unsubscribe(oldKey, force);
        }
    }

    public final void setRowExpanded(String rowName, Object key, boolean expand) {
        // Always passes force false, so collapses made through this path never force the
        // unsubscribe.
        updateExpandState(rowName, key, expand, false);
    }
}
