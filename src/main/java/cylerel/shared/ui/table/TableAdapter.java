package cylerel.shared.ui.table;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Table adapter over a list of rows it holds itself (getRows is that list, so callers may change
 * it and then call notifyDataSetChanged). Expanded-row data (chart, record) goes to the expanded
 * row through the expand logic.
 */
public class TableAdapter extends BaseTableAdapter {

    /**
     * Row click listener of the tables: the same as RowClickSupport.OnRowClickListener.
     */
    public interface RowClickListener extends RowClickSupport.OnRowClickListener {
    }

    /**
     * Holder of a row view.
     */
    public static class ViewHolder extends RowHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    private final List m_rows = new ArrayList();

    /**
     * A table of one column; headerViewId is the header row view, 0 for none.
     */
    public TableAdapter(Activity activity, int rowLayoutRes, int headerViewId, TableColumn column) {
        super(activity, rowLayoutRes, new TableLayout(TableLayout.columnsOf(column)));
        if (headerViewId > 0) {
            column.setHeaderViewId(headerViewId);
        }
    }

    public TableAdapter(Activity activity, int rowLayoutRes, TableLayout layout) {
        super(activity, rowLayoutRes, layout);
    }

    @Override
    public List getRows() {
        return m_rows;
    }

    public List getDataRows() {
        return getRows();
    }

    public void setRows(List rows) {
        m_rows.clear();
        if (rows != null) {
            m_rows.addAll(rows);
        }
        notifyChange();
    }

    /** Re-sorts and re-filters the rows and redraws the table. */
    public void reload() {
        forceRefresh();
    }

    /** Collapses the expanded row, if any (its expanded-row subscription ends). */
    public void collapseAll() {
        RowExpander expander = getExpandLogic();
        if (RowExpander.isPresent(expander)) {
            expander.collapseCurrent(getRows());
        }
    }

    /**
     * Shows the data in the expanded row it belongs to.
     */
    public void updateExpandedRowData(ExpandedRowData data) {
        applyStyle(data);
    }
}
