package cylerel.shared.ui.table;

import android.content.Context;
import android.widget.ListView;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.columnchooser.WebAppColumn;

import java.util.ArrayList;
import java.util.List;

import orderlist.OrderPanelBase;

import sorting.TableSortingModel;

/**
 * A table adapter over the rows of a list model (the "parent item", e.g. the live orders): it shows
 * the model's visible rows, sorted by its sorting model (createTableModel), with an optional footer.
 */
public abstract class TableAdapterBase extends BaseTableAdapter {
    private final OrderPanelBase m_model;
    private TableFooter m_footer;

    public TableAdapterBase(ActivityFeatures parent, OrderPanelBase model, int rowLayoutRes, TableLayout layout) {
        super(parent, rowLayoutRes, layout);
        m_model = model;
    }

    /** The list model whose rows the table shows. */
    public OrderPanelBase getParentItem() {
        return m_model;
    }

    @Override
    public List getRows() {
        return m_model != null ? m_model.visibleRows() : new ArrayList();
    }

    /** The sorting model of the table. */
    public TableSortingModel createTableModel(Context context) {
        return new TableSortingModel(context, this);
    }

    @Override
    public TableSortingModel createExpandHelper(Context context) {
        return createTableModel(context);
    }

    /** The footer under the rows; null for none. */
    public TableFooter createFooter(TableAdapterBase adapter) {
        return null;
    }

    /** Whether the rows shown include the selected ones; true when there is nothing to check. */
    public boolean hasMatchingSelection() {
        return true;
    }

    @Override
    public void setListView(ListView lv) {
        super.setListView(lv);
        if (lv != null && m_footer == null) {
            m_footer = createFooter(this);
            if (m_footer != null && m_footer.getView() != null) {
                lv.addFooterView(m_footer.getView());
            }
        }
    }

    /** Re-sorts and redraws the rows. */
    public void refresh() {
        updateRows(false, true);
        notifyDataSetChanged();
    }

    /** The columns the user added to the table (column chooser) beyond the default ones. */
    public ExtraConfig getExtraConfig() {
        return new ExtraConfig(getTableModel());
    }

    /** The extra columns of a table layout: the web app (column chooser) columns. */
    public static class ExtraConfig {
        private final TableLayout m_layout;

        public ExtraConfig(TableLayout layout) {
            m_layout = layout;
        }

        /** The field ids of the added columns, without repeats. */
        public List getColumnIds() {
            List ids = new ArrayList();
            if (m_layout != null) {
                for (TableColumn column : m_layout.getColumns()) {
                    if (column instanceof WebAppColumn) {
                        for (Integer id : column.getColumnIds()) {
                            if (id != null && !ids.contains(id)) {
                                ids.add(id);
                            }
                        }
                    }
                }
            }
            return ids;
        }

        /** The order status bits the added columns need; the column chooser's columns ask for none. */
        public List getStatusBits() {
            return new ArrayList();
        }
    }

    /** Sorts and filters the rows once the subclass is set up (its sort and filter settings are in place). */
    public void initAdapter() {
        updateRows(false, true);
    }

    /** Whether rows of one group (e.g. a one-cancels-all group) are shown under a group row. */
    public boolean isGroupingEnabled() {
        return true;
    }

    /** The sorting model of the table (the one createTableModel made). */
    public TableSortingModel getSortingModel() {
        return expandHelper;
    }

    /** Builds sortedRows from the current rows; subclasses sort their own way. */
    public void sortRows() {
        super.rebuildSortCache();
    }

    @Override
    public void rebuildSortCache() {
        sortRows();
    }

    /** Sorts again (the sort settings changed) and redraws. */
    public void applySorting() {
        updateRows(false, true);
        notifyDataSetChanged();
    }
}
