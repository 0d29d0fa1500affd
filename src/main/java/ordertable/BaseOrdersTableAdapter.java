package ordertable;

import android.app.Activity;

import java.util.List;

import app.valredex.ActionColumn;
import app.valredex.ContractDetailsColumn;
import app.valredex.FillPriceColumn;
import app.valredex.LastPriceColumn;
import app.valredex.OrderTypeColumn;
import cylerel.app.R;
import cylerel.shared.activity.orders.ContractOrdersListener;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.ui.table.TableLayout;
import orderlist.AbstractOrderPanel;

/**
 * The table of a contract's orders (the order ticket's and the contract screens' live orders): the
 * rows the order panel shows, in the live-orders columns (contract, side, type, price, last). Each
 * change of the panel's rows is told to the listener on the UI thread (the screen resizes its list).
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
