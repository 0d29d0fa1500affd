package ordertable;

import android.app.Activity;
import android.view.View;

import java.util.List;

import app.valredex.ActionColumn;
import app.valredex.ContractDetailsColumn;
import app.valredex.FillPriceColumn;
import app.valredex.LastPriceColumn;
import app.valredex.OrderTypeColumn;
import cylerel.app.R;
import cylerel.shared.activity.orders.ContractOrdersListener;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableLayout;
import model.BaseColumnModel;
import orderlist.AbstractOrderPanel;
import orderlist.LiveOrderRow;

/**
 * The table of a contract's orders (the order ticket's and the contract screens' live orders): the
 * rows the order panel shows, in the live-orders columns (contract, side, type, price, last). Each
 * change of the panel's rows is told to the listener on the UI thread (the screen resizes its list).
 * A subclass may show the orders in one column of its own with its own row layout, and decide per
 * row its layout (viewType), its table (tableLayout) and whether a recycled view fits (needsNewView).
 */
public class BaseOrdersTableAdapter extends TableAdapter {
    private final AbstractOrderPanel m_panel;
    private final ContractOrdersListener m_listener;

    public BaseOrdersTableAdapter(Activity activity, AbstractOrderPanel panel, ContractOrdersListener listener) {
        super(activity, R.layout.contract_orders_table_row, new TableLayout(TableLayout.columnsOf(
                new ContractDetailsColumn(), new ActionColumn(), new OrderTypeColumn(), new FillPriceColumn(), new LastPriceColumn())));
        m_panel = panel;
        m_listener = listener;
    }

    /** The orders in one column (the column's holders draw the whole row), rows of the layout rowLayoutRes. */
    public BaseOrdersTableAdapter(Activity activity, AbstractOrderPanel panel, ContractOrdersListener listener, TableColumn column, int rowLayoutRes) {
        super(activity, rowLayoutRes, new TableLayout(TableLayout.columnsOf(column)));
        m_panel = panel;
        m_listener = listener;
    }

    /** All the panel's rows, before the table's row filter. */
    public List orderRows() {
        return m_panel.visibleRows();
    }

    /** Filters the panel's rows as they are now with the row filter (setRowFilter). */
    public void applyRowFilter() {
        rebuildSortCache();
        applyFilter();
    }

    /** The panel's rows changed: the table is redrawn. */
    public void onDataUpdated() {
        notifyChange();
    }

    /** The layout a row is inflated with: the table's row layout. */
    public int viewType(LiveOrderRow model) {
        return rowLayoutRes;
    }

    /** The cells of a row: the table's columns. */
    public TableLayout tableLayout(LiveOrderRow model) {
        return tableModel;
    }

    public int columnCount(LiveOrderRow model) {
        TableLayout layout = tableLayout(model);
        return layout != null ? layout.columns().size() : 0;
    }

    /** Whether a recycled row view can't show this row (a new one is inflated). */
    public boolean needsNewView(LiveOrderRow model, View convertView) {
        return false;
    }

    @Override
    public int getRowResId(BaseColumnModel rowModel) {
        return viewType(rowModel instanceof LiveOrderRow ? (LiveOrderRow) rowModel : null);
    }

    @Override
    public TableLayout getRowLayout(BaseColumnModel m) {
        return tableLayout(m instanceof LiveOrderRow ? (LiveOrderRow) m : null);
    }

    @Override
    public boolean isRowTypeMismatch(BaseColumnModel m, View rowView) {
        return needsNewView(m instanceof LiveOrderRow ? (LiveOrderRow) m : null, rowView);
    }

    @Override
    public List getRows() {
        return m_panel.visibleRows();
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        if (m_listener != null) {
            runOnUiThread(m_listener::updateContactOrders);
        }
    }
}
