/*
 * Live-order list tied to a single order id: applySubscription asks the storage for live orders
 * with that id, plus the shared filter, mask, id list, listener, table key and status flag. It
 * uses the short LiveOrdersLogic constructor, so it subscribes automatically and has no status
 * flag until setStatusFlag is called.
 */
package app.orders;

import account.Account;

import java.util.List;

import model.BaseListModel;

public class OrderIdLiveOrdersLogic
        extends LiveOrdersLogic
{
    public final Long orderId;

    public OrderIdLiveOrdersLogic(BaseListModel table,
                                  ConditionCellItem cellItem,
                                  Long orderId, long bitmask,
                                  List orders,
                                  int sortMode,
                                  String tableKeyPrefix)

    {
        super(table, cellItem, bitmask, orders, sortMode, tableKeyPrefix);
        this.orderId = orderId;
    }

    @Override
    public void applySubscription(Account account)
    {
        getTableState().requestLiveOrders(account,
                orderId,
                getStatusFilter(),
                getFilterText(),
                getStatusMask(),
                getOrderIdList(),
                getOrderListener(),
                getTableKey(),
                getStatusFlag());
    }
}
