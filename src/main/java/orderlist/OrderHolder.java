package orderlist;

import app.contract.ConidExchange;
import app.orders.AbstractOrdersLogic;
import app.orders.AccountLiveOrdersLogic;
import app.orders.LiveOrdersLogic;

import cylerel.shared.ui.table.BaseTableAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import model.OrderRowList;

import res.StringIds;

/**
 * The live orders of one contract (or of all contracts when the contract is null) as a list model:
 * its logic (createLogic) loads the orders of the selected account into the rows, every change
 * redraws the adapter and tells the listeners (e.g. the chart's order lines).
 */
public class OrderHolder extends AbstractOrderPanel {
    /** The table key the order storage answers under (LiveOrdersLogic's default). */
    public static final String DEFAULT_TABLE_KEY = "c\u001eo";

    private ConidExchange m_conidex;
    /** Made on first use (getLogic): a subclass's createLogic may read its own fields, set after this constructor. */
    private AbstractOrdersLogic m_logic;
    private final List m_columnIds;
    private final int m_counter;
    private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> m_hiddenRows = new HashSet<>();
    private volatile android.app.Activity m_cancelHost;

    public OrderHolder(ConidExchange conidex, List columnIds) {
        this(conidex, columnIds, LiveOrdersLogic.counter);
    }

    public OrderHolder(ConidExchange conidex, List columnIds, int counter) {
        m_conidex = conidex;
        m_columnIds = columnIds;
        m_counter = counter;
    }

    /**
     * The logic loading the orders: the selected account's live orders of the contract, with the
     * requested columns; counter is its sort mode.
     */
    public AbstractOrdersLogic createLogic(ConidExchange conidex, List columnIds, int counter) {
        return new AccountLiveOrdersLogic(this, this, conidex, getDefaultId(), columnIds, counter, filterOptions(),
                getEmptyMessage(), true, null);
    }

    /** The screen now showing these orders, whose dialogs confirm cancelling them (null: none). */
    public void setCancelConfirmation(android.app.Activity host) {
        m_cancelHost = host;
    }

    @Override
    public synchronized AbstractOrdersLogic getLogic() {
        if (m_logic == null) {
            m_logic = createLogic(m_conidex, m_columnIds, m_counter);
        }
        return m_logic;
    }

    /** The key the order storage answers this table's requests under. */
    public String filterOptions() {
        return DEFAULT_TABLE_KEY;
    }

    public String getModelName() {
        return "OrderHolder";
    }

    @Override
    public String getName() {
        return getModelName();
    }

    public ConidExchange getConidExchange() {
        return m_conidex;
    }

    /** Shows the orders of another contract from the next subscribe on. */
    public void changeConidex(ConidExchange conidex) {
        m_conidex = conidex;
        if (getLogic() instanceof AccountLiveOrdersLogic) {
            ((AccountLiveOrdersLogic) getLogic()).setSubscription(conidex);
        }
    }

    /** The listener runs after each change of the rows. */
    public void addListener(Runnable listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        m_listeners.remove(listener);
    }

    public OrderRowList getOrderRows() {
        return getItems();
    }

    public List rows() {
        return getItems();
    }

    /** The rows shown: all rows but the hidden ones. */
    @Override
    public List visibleRows() {
        OrderRowList items = getItems();
        if (m_hiddenRows.isEmpty()) {
            return items;
        }
        List visible = new ArrayList();
        for (Object row : items) {
            if (!m_hiddenRows.contains(row)) {
                visible.add(row);
            }
        }
        return visible;
    }

    public void showRow(int index) {
        if (index >= 0 && index < size() && m_hiddenRows.remove(getItems().get(index))) {
            notifyAllChanged();
        }
    }

    public void hideRow(int index) {
        if (index >= 0 && index < size() && m_hiddenRows.add(getItems().get(index))) {
            notifyAllChanged();
        }
    }

    public void subscribe() {
        getLogic().subscribe();
    }

    public void unsubscribe() {
        getLogic().unsubscribe();
    }

    /** Drops the subscription, the adapter and the listeners. */
    public void destroy() {
        unsubscribe();
        m_listeners.clear();
        attachOrdersAdapter(null);
    }

    @Override
    public void notifyChanged(int type, int index) {
        if (type == EVENT_CLEARED || type == EVENT_RESET) {
            m_hiddenRows.retainAll(getItems());
        }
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
        for (Runnable listener : m_listeners) {
            listener.run();
        }
    }
}
