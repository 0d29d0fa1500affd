/*
 * A notification list adapter that keeps one row selected and expanded, remembering its id and
 * state in the FyiListTableModel. After a data change it searches once for the remembered id,
 * selects that row, expands the first selectable row if the state differs, and then runs the ready
 * callback. Row actions from clicks, resumed notifications and disclaimer requests update the
 * selection or the remembered id. The nested HolderFactory creates row holders bound to the
 * logic's subscription and syncs the model on expand or collapse.
 */
package cylerel.shared.fyi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.ui.table.BaseTableModel;
import cylerel.shared.ui.table.RowExpander;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableModel;

import java.util.List;

import cylerel.shared.activity.base.ValueStore;

import model.BaseColumnModel;

import resources.ViewIds;

import util.StringUtils;

import utils.LogUtils;

public abstract class BaseFyiTableModelAdapter extends BaseTableModel {
    /**
     * The row count recorded by the last matching pass; while it is above zero, expandMatchingRow
     * does nothing until resetLastRowCount sets it back to 0.
     */
    public int lastRowCount = 0;
    public Runnable onReadyCallback;
    /**
     * volatile, so a write made on one thread is seen by reads on another.
     */
    public volatile boolean suppressUpdates;
    public final BaseFyiListLogic logic;

    public BaseFyiTableModelAdapter(Activity activity, BaseFyiListLogic logic, int colorVarId,
                                       FyiLayout layout, TableModel tableModel) {
        super(activity, tableModel, colorVarId, layout);
        this.logic = logic;
    }

    @Override
    public RowExpander createFactory() {
        return new HolderFactory();
    }

    @Override
    public TableModel createModel(BaseTableModel tableModel) {
        // Ignores the given model and always builds an FyiListTableModel for this adapter, which
        // the casts in this class rely on.
        return new FyiListTableModel(this);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The header listener is set again on every getView call, so a recycled view selects its
        // current position rather than the one it was first built for.
        view.findViewById(ViewIds.rowHeader)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(position);
                }
            });

        return view;
    }

    /**
     * Expands the first selectable row, then stores its key and state in the model; nothing
     * happens when no row is selectable.
     */
    public void selectAndExpand(List rows) {
        FyiTableRow row = (FyiTableRow) findFirstSelectable(rows);
        if (row != null) {
            row.expand();

            syncModelWithRow(row);

            notifyChange();
        }
    }

    public void syncModelWithRow(FyiTableRow row) {
        FyiListTableModel model = (FyiListTableModel) getModel();
        model.setSelectedId(row.getKey());
        model.setSelectedState(row.getState());
    }

    public void resetLastRowCount() {
        lastRowCount = 0;
    }

    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }

    public boolean isSuppressUpdates() {
        return suppressUpdates;
    }

    public class HolderFactory extends RowExpander {
        @Override
        public void refresh() {
            BaseFyiTableModelAdapter.this.notifyChange();
        }

        @Override
        public boolean expand(int position, List rows) {
            // After a collapse the first selectable row is expanded instead. The model is then
            // synced with the row at position anyway, so it ends with that row's key and state.
            boolean toggle = super.expand(position, rows);

            if (!toggle) {
                // the row at position is being collapsed - select first selectable row
                selectAndExpand(rows);
            }

            syncModelWithRow((FyiTableRow)rows.get(position));

            return toggle;
        }

        @Override
        public ValueStore getSubscription() {
            // Returns a new NoopCallbacks on each call.
            return new NoopCallbacks();
        }

        @Override
        public RowHolder createCell(View view, int type) {
            // Builds an FyiRowHolder from the view and the logic's subscription; createHolder does
            // the same.
            return new FyiLayout.FyiRowHolder(view, logic.getSubscription());
        }

        @Override
        public RowHolder createRowCell(View view, BaseColumnModel model) {
            return createHolder(view, (FyiTableRow) model);
        }

        public RowHolder createHolder(View view, FyiTableRow row) {
            return new FyiLayout.FyiRowHolder(view, logic.getSubscription());
        }
    }

    /**
     * Adapts the generic ValueStore calls to three id hooks by casting the Object arguments to
     * String, so a non-String argument throws ClassCastException. getKey reports the OPENED state
     * name.
     */
    public static class NoopCallbacks implements ValueStore {
        @Override
        public String getKey() {
            return FyiTableRow.FyiRowState.OPENED.name();
        }

        @Override
        public void clear(Object logic) {
            onSelectId((String)logic);
        }

        @Override
        public String resolve(BaseColumnModel model) {
            return null;
        }

        @Override
        public String getValue(String saveLayoutName) {
            return null;
        }

        @Override
        public void unsubscribe(Object logic, boolean reset) {
            onToggle((String) logic, reset);
        }

        @Override
        public void subscribe(Object o, Object o2) {
            onTransitionIds((String) o, (String) o2);
        }

        public void onSelectId(String fyiId) {
        }

        public void onToggle(String fyiId, boolean active) {
        }

        public void onTransitionIds(String prevFyiId, String nextFyiId) {
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Both data callbacks run the matching pass after the superclass has notified.
        super.notifyDataSetChanged();

        expandMatchingRow();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        expandMatchingRow();
    }

    /**
     * The first notification with a non-empty row list records the count whether or not the id is
     * found. For example, if the id is missing from 5 rows, lastRowCount becomes 5 and later
     * notifications skip the search.
     */
    private void expandMatchingRow() {
        if (lastRowCount > 0) {
            return; // avoid repeated selection
        }

        List rows = getRows();
        int rowCount = rows.size();
        if (rowCount > 0) {
            FyiListTableModel fyiModel = (FyiListTableModel) getModel();

            String idToSelect = fyiModel.getSelectedId();
            FyiTableRow.FyiRowState idState = fyiModel.getSelectedState();
            int matchingRow = -1;
            // An empty remembered id skips the search, so matchingRow stays -1 and only the row
            // count is recorded.
            if (StringUtils.isNotEmpty(idToSelect)) {
                // must find row that matches such ID and select it
                for (int i = 0; i < rowCount; i++) {
                    FyiTableRow row = (FyiTableRow) rows.get(i);
                    if (StringUtils.areEqual(row.getKey(), idToSelect)) {
                        matchingRow = i;
                        break;
                    }
                }
            }
            lastRowCount = rowCount;

            if (matchingRow > -1) {
                select(matchingRow);

                // expand the first selectable row when the selected row is not in the requested state
                FyiTableRow selectedRow = (FyiTableRow) getSelected();
                if (selectedRow.getState() != idState) {
                    selectAndExpand(rows);
                }
                // The ready callback fires only when the remembered id matched; the list logic
                // uses it to scroll to the selected row.
                if (onReadyCallback != null) {
                    onReadyCallback.run();
                }
            }
        }
    }

    /**
     * ROW_CLICK selects by id, passing -1 when the id is absent. ON_RESUME_NOTIFICATION records
     * the id with OPENED state and calls notifyChange, but expandMatchingRow matches it only while
     * lastRowCount is 0.
     */
    public void onRowAction(Origin origin, String fyiId) {
        switch (origin) {
            case ROW_CLICK:
                select(indexOfFyi(fyiId));
                break;
            case ON_RESUME_NOTIFICATION:
                LogUtils.logInfo("FyiListLogic: requested to expand FYI with ID=" + fyiId);
                FyiListTableModel fyiModel = (FyiListTableModel) getModel();
                fyiModel.setSelectedId(fyiId);
                fyiModel.setSelectedState(FyiTableRow.FyiRowState.OPENED);
                notifyChange();
                break;
            case USER_REQUESTED_DISCLAIMER:
                notifyChange();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same match rule as indexOfFyi but returns the row, or null when none matches.
     */
    public FyiTableRow findRowById(String fyiId) {
        for (FyiTableRow row : (List<FyiTableRow>) getRows()) {
            if (row.getRecord().getId().equals(fyiId)) {
                return row;
            }
        }

        return null;
    }

    public void onRowViewBound(FyiTableRow row, View rootView) {
        // can be overridden in subclass
    }

    @Override
    public void bindRow(BaseColumnModel model, View view) {
        // Casts each bound model to FyiTableRow and passes it with its view to the subclass hook.
        onRowViewBound((FyiTableRow) model, view);
    }

    public void setOnReadyCallback(Runnable runnable) {
        onReadyCallback = runnable;
    }

    public enum Origin {
        ON_RESUME_NOTIFICATION,
        ROW_CLICK,
        USER_REQUESTED_DISCLAIMER
    }

    /**
     * Returns the first index whose record id equals fyiId, or -1 when none does.
     */
    public int indexOfFyi(String fyiId) {
        List rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            FyiTableRow row = (FyiTableRow) rows.get(i);
            if (row.getRecord().getId().equals(fyiId)) {
                return i;
            }
        }
        return -1;
    }
}
