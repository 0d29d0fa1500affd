/*
 * Base for table adapters whose rows are a list of ids held in m_ids and returned by getRows.
 * getValidIds walks the column rows and gathers field ids from the DataColumn entries. m_dirty is
 * raised whenever rows are rebuilt or a change notification arrives, and invalidation checks the
 * main thread before reaching the base adapter.
 */
package cylerel.shared.ui.table;

import cylerel.activity.base.ActivityFeatures;

import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ColumnListBase extends TextViewColumn {
    /**
     * This raw list is returned by reference as the row list, so edits to it change the rows the
     * adapter reports; 12 is only the initial capacity.
     */
    public final ArrayList m_ids = new ArrayList(12);
    public boolean m_dirty = true;

    public ColumnListBase(ActivityFeatures fragment, int headerViewId, TableLayout tableLayout) {
        this(new TableHost.FragmentHost(fragment), headerViewId, tableLayout);
    }

    public ColumnListBase(TableHost host, int headerViewId, TableLayout tableLayout) {
        super(host, headerViewId, tableLayout);
    }

    /**
     * Example: columns returning ids [3, Integer.MAX_VALUE] and [5], plus one non-DataColumn
     * entry, yield [3, 5]; duplicates across columns are kept, and no columns gives an empty list.
     */
    public List getValidIds() {
        List ids = new ArrayList();
        // Unchecked cast: every entry must be a TableColumn, or the loop throws
        // ClassCastException.
        for (TableColumn tableColumn : (List<TableColumn>) getColumnRows()) {
            if (tableColumn instanceof DataColumn) {
                for (Integer id : ((DataColumn) tableColumn).getColumnIds()) {
                    if (id.intValue() != Integer.MAX_VALUE) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public List getRows() {
        return m_ids;
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkMainThread();
        super.notifyDataSetInvalidated();
    }

    /** The rows were rebuilt: the ids are stale until the next refresh reads them; the table sorts and filters them again. */
    public void onRowsChanged() {
        m_dirty = true;
        updateRows(false, true);
    }

    @Override
    public void notifyChange() {
        // The flag is raised before the base notification, so anything that notification reads
        // synchronously already sees the rows as dirty.
        m_dirty = true;
        super.notifyChange();
    }
}
