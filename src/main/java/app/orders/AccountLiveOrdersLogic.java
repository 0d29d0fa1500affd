/*
 * Live-order list filtered by one ConidExchange value. applySubscription asks the storage for live
 * orders that match it, passing also the status filter, filter text, status mask, order-id list,
 * load listener, table key and status flag kept by LiveOrdersLogic. setSubscription only stores
 * the new value. That value is used on the next applySubscription, which LiveOrdersLogic.subscribe
 * calls after rebuilding the storage.
 */
package app.orders;

import account.Account;

import java.util.List;

import model.BaseListModel;

import orders.LiveOrderStatusFilterFlagType;

import app.contract.ConidExchange;

public class AccountLiveOrdersLogic
        extends LiveOrdersLogic
{
    public ConidExchange subscription;
    public final OrderSelection orderState = new OrderSelection();

    public AccountLiveOrdersLogic(BaseListModel table,
                                  ConditionCellItem cellItem,
                                  ConidExchange subscription,
                                  long bitmask,
                                  List orders,
                                  int sortMode,
                                  String orderId,
                                  String orderIdPrefix,
                                  boolean autoSubscribe,
                                  LiveOrderStatusFilterFlagType statusFlag)
    {
        // orderId becomes the table key and orderIdPrefix the prefix for generated storage keys.
        super(table, cellItem, bitmask, orders, sortMode, orderId, orderIdPrefix, autoSubscribe, statusFlag);
        this.subscription = subscription;
    }

    @Override
    public void applySubscription(Account account)
    {
        getTableState().requestLiveOrdersByFilter(account,
                subscription,
                getStatusFilter(),
                getFilterText(),
                getStatusMask(),
                getOrderIdList(),
                getOrderListener(),
                getTableKey(),
                getStatusFlag());
    }

    /** The orders picked in the list. */
    public OrderSelection getOrderState()
    {
        return orderState;
    }

    public ConidExchange getSubscription()
    {
        return subscription;
    }

    public void setSubscription(ConidExchange subscription)
    {
        this.subscription = subscription;
    }

    /**
     * Runs only the two hooks on the given list; the table's items and state are not touched.
     */
    public void updateOrders(List list)
    {
        prepareRows(list);
        onRowsLoaded(list);
    }
}
