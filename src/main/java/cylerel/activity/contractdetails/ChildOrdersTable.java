package cylerel.activity.contractdetails;

import app.orders.AbstractOrdersLogic;
import app.orders.LiveOrdersLogic;
import app.orders.OrderIdLiveOrdersLogic;

import cylerel.shared.ui.table.BaseTableAdapter;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayoutRegistry;

import java.util.List;

import orderlist.AbstractOrderPanel;

import tableconfig.TableConfig;

/**
 * The child orders of one order (e.g. the order ticket's attached orders) as a list model: its
 * logic (OrderIdLiveOrdersLogic) loads the live orders of that order id with the given columns;
 * each change redraws the attached table. Its layout (getConfig) has the live orders' columns.
 */
public class ChildOrdersTable extends AbstractOrderPanel {
    private final OrderIdLiveOrdersLogic m_logic;
    private final TableConfig m_config;
    private boolean m_subscribed;

    public ChildOrdersTable(Long orderId, List columnIds) {
        m_config = new TableConfig("childOrders", TableLayout.LayoutType.ORDERS, TableLayoutRegistry.liveOrdersLayout().getColumns());
        m_logic = new OrderIdLiveOrdersLogic(this, this, orderId, getDefaultId(), columnIds, LiveOrdersLogic.counter, getEmptyMessage());
    }

    @Override
    public AbstractOrdersLogic getLogic() {
        return m_logic;
    }

    public String getModelName() {
        return "ChildOrdersTable";
    }

    @Override
    public String getName() {
        return getModelName();
    }

    /** The table's column layout. */
    public TableConfig getConfig() {
        return m_config;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public void subscribe() {
        m_subscribed = true;
        m_logic.subscribe();
    }

    public void unsubscribe() {
        m_subscribed = false;
        m_logic.unsubscribe();
    }

    /** Ends the subscription and lets go of the table. */
    public void destroy() {
        unsubscribe();
        attachOrdersAdapter(null);
    }

    @Override
    public void notifyChanged(int type, int index) {
        redraw();
    }

    @Override
    public void notifyIndices(int[] indices) {
        redraw();
    }

    private void redraw() {
        BaseTableAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyChange();
        }
    }
}
