package utils;

import java.util.ArrayList;

import model.OrderRowList;

/**
 * A copy of the order rows taken when the orders changed, so another thread (the chart's drawing)
 * reads them while the live list changes.
 */
public class OrdersSnapshot extends ArrayList<Object> {

    public OrdersSnapshot(OrderRowList rows) {
        super(rows != null ? rows : new OrderRowList());
    }
}
