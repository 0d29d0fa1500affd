package utils;

import java.util.Map;

import model.OrderRowList;

/**
 * A table of order records kept by key, with the filter the order list shows it through
 * (LiveOrdersLogic / AbstractOrdersLogic read it; orders.LiveOrdersStorage is one).
 */
public abstract class OrdersTable {

    private OrderPredicate m_filter;

    public void setFilter(OrderPredicate filter) {
        m_filter = filter;
    }

    public OrderPredicate getFilter() {
        return m_filter;
    }

    /** The record stored for an order message or record; null when the order is not (or no longer) kept. */
    public abstract BaseDataRecord toRecord(Object item);

    /** The records by key. */
    public abstract Map getRecordMap();

    /** The records that pass the filter, in the order they were stored. */
    public OrderRowList getItems() {
        OrderRowList items = new OrderRowList();
        Map map = getRecordMap();
        if (map != null) {
            for (Object record : map.values()) {
                if (m_filter == null || m_filter.accept(record)) {
                    items.add(record);
                }
            }
        }
        return items;
    }
}
