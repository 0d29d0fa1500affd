package cylerel.shared.ui.table;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import model.BaseColumnModel;

/**
 * Table adapter whose rows live in a TableModel (filled from elsewhere, e.g. a subscription). One
 * row can be selected; the expand logic comes from createFactory. Each bound row view is handed
 * to bindRow.
 */
public abstract class BaseTableModel extends TableAdapter {
    private final TableModel m_model;
    private int m_selected = -1;
    private boolean m_expandLatestUnread;

    public BaseTableModel(Activity activity, TableModel model, int rowLayoutRes, TableLayout layout) {
        super(activity, rowLayoutRes, layout);
        m_model = model != null ? model : createModel(this);
        m_model.setAdapter(this);
    }

    /**
     * The model used when none is given.
     */
    public TableModel createModel(BaseTableModel adapter) {
        return new TableModel();
    }

    /**
     * The expand logic of the rows.
     */
    public RowExpander createFactory() {
        return RowExpander.EMPTY;
    }

    @Override
    public RowExpander createExpandLogic() {
        return createFactory();
    }

    public TableModel getModel() {
        return m_model;
    }

    @Override
    public List getRows() {
        return m_model != null ? m_model.getRows() : super.getRows();
    }

    public void refreshData() {
        notifyChange();
    }

    public boolean isExpandLatestUnread() {
        return m_expandLatestUnread;
    }

    public void setExpandLatestUnread(boolean expandLatestUnread) {
        m_expandLatestUnread = expandLatestUnread;
    }

    /**
     * The first row that can be selected (edited), or null.
     */
    public BaseColumnModel findFirstSelectable(List rows) {
        for (Object o : rows) {
            BaseColumnModel row = (BaseColumnModel) o;
            if (row.canEdit()) {
                return row;
            }
        }
        return null;
    }

    public void select(int position) {
        List rows = getRows();
        m_selected = position >= 0 && position < rows.size() ? position : -1;
        // the selected row is the one opened (expanded) by the expand logic
        RowExpander expander = getExpandLogic();
        if (m_selected >= 0 && RowExpander.isPresent(expander)) {
            expander.expand(m_selected, rows);
        }
        notifyChange();
    }

    public BaseColumnModel getSelected() {
        List rows = getRows();
        return m_selected >= 0 && m_selected < rows.size() ? (BaseColumnModel) rows.get(m_selected) : null;
    }

    /**
     * The expanded row, or null.
     */
    public BaseColumnModel getExpanderRow() {
        return getExpandedRow();
    }

    /**
     * Called with each row view after it was bound.
     */
    public void bindRow(BaseColumnModel model, View view) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        bindRow(getItem(position), view);
        return view;
    }
}
