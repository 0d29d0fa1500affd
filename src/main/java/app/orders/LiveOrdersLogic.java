/*
 * Base for live-order lists served by a LiveOrdersStorage that the settings object creates. It
 * holds the request parameters that each subclass's applySubscription sends to the storage with
 * orderListener: status filter, filter text, status mask, order-id list, table key, status flag
 * and an optional account. subscribe queues a clear into LOADING state and takes the explicit
 * account, or else the selected one. It then builds a fresh storage, applies the subscription and
 * sets needsRefresh, so that unsubscribe later releases the table key. sortMode picks the
 * comparator, and a row counts as changed when its parent id moves.
 */
package app.orders;

import account.Account;

import cylerel.shared.fyi.ListState;

import util.StringUtils;

import fields.FieldIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.BaseColumnModel;
import model.BaseListModel;

import orders.LiveOrderStatusFilterFlagType;
import orders.LiveOrdersStorage;
import orders.LightOrdersCommand;
import orders.OrderRecord2;
import orders.OrderStatuses;
import orders.OrdersStatusFilter;

import utils.BaseDataRecord;
import utils.Comparison;
import utils.LogUtils;
import utils.OrderPredicate;
import utils.OrdersTable;
import utils.SortFactory;

public abstract class LiveOrdersLogic
        extends AbstractOrdersLogic
{
    /**
     * Values of sortMode; any other value turns sorting off in createComparator.
     */
    public static int SORT_BY_ID = 1;
    public static int SORT_BY_CUSTOM = 2;
    /**
     * Compares rows by order time read as a long, ascending, so "5" against "12" gives -1. Both
     * rows need an order whose time is a decimal number, or parseLong throws.
     */
    public static final Comparison idComparator = new Comparison()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            OrderRecord2 lhs = ((OrderRow) o1).getOrder();
            OrderRecord2 rhs = ((OrderRow) o2).getOrder();
            long lTime = Long.parseLong(lhs.getOrderTime());
            long rTime = Long.parseLong(rhs.getOrderTime());
            return lTime == rTime ? 0 : (lTime < rTime ? -1 : 1);
        }
    };

    public OrdersStatusFilter statusFilter;
    public String filter;
    /**
     * Bit i is set for status number i by addStatusBits.
     */
    public long statusMask;
    public final int sortMode;
    public LiveOrdersStorage table2;
    public final String tableKey;
    public Account account;
    /**
     * Set once a subscription has been applied; unsubscribe releases the storage's table key only
     * while it is set, then clears it.
     */
    public boolean needsRefresh;
    /**
     * Read by shouldRefresh: when false, refresh clears the table but keeps the subscription.
     */
    public boolean refreshEnabled = true;
    public List orderIdList;
    public LiveOrderStatusFilterFlagType statusFlag;
    /**
     * Prefix for generated storage keys; when blank the storage is created with a null key.
     */
    public final String baseName;

    public static int counter;

    public LiveOrdersLogic(BaseListModel table,
                           ConditionCellItem cellItem,
                           long bitmask,
                           List orders,
                           int sortMode,
                           String tableKeyPrefix)
    {
        // Fixed table key, automatic subscription and no status flag.
        this(table, cellItem, bitmask, orders, sortMode, "c\u001eo", tableKeyPrefix,
                true, null);
    }

    public LiveOrdersLogic(BaseListModel table,
                           ConditionCellItem cellItem,
                           long bitmask,
                           List orders,
                           int sort,
                           String tableKey,
                           String tableKeyPrefix,
                           boolean autoSubscribe,
                           LiveOrderStatusFilterFlagType statusFlag)
    {
        super(table, cellItem, autoSubscribe);
        this.statusFlag = statusFlag;
        // Must be set before rebuildTable, which reads it to build the storage key.
        baseName = tableKeyPrefix;
        rebuildTable();
        orderIdList = orders;
        statusMask = bitmask;
        sortMode = sort;
        this.tableKey = tableKey;
    }

    /**
     * False for a row without an order; otherwise the order key must equal id, so a null id never
     * matches a non-null key.
     */
    public static boolean matchesOrderId(final Long id, Object object)
    {
        OrderRecord2 order = ((OrderRow) object).getOrder();

        if (order == null)
        {
            return false;
        }

        return order.getKey().equals(id);
    }

    public void setStatusFlag(LiveOrderStatusFilterFlagType statusFlag)
    {
        this.statusFlag = statusFlag;
    }

    public List getOrderIdList()
    {
        return orderIdList;
    }

    public long getStatusMask()
    {
        return statusMask;
    }

    public String getTableKey()
    {
        return tableKey;
    }

    public OrdersStatusFilter getStatusFilter()
    {
        return statusFilter;
    }

    public void setStatusFilter(OrdersStatusFilter filter)
    {
        statusFilter = filter;
    }

    public LiveOrdersStorage getTableState()
    {
        return table2;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public abstract void applySubscription(Account account);

    /**
     * Returns FieldIds.isSame for the old and new lists; orderIdList must be non-null because the
     * old list is copied first.
     */
    public boolean replaceOrderIds(List newList)
    {
        ArrayList copy = new ArrayList(orderIdList);
        orderIdList = newList;
        return FieldIds.isSame(copy, newList);
    }

    /**
     * Only ever sets bits. For [0, 3] on an empty mask the result is 9; Java takes the shift
     * distance mod 64, so 64 sets bit 0 again.
     */
    public void addStatusBits(List list)
    {
        if (LogUtils.isEmpty(list))
        {
            return;
        }

        Iterator itr = list.iterator();

        while (itr.hasNext())
        {
            Integer i = (Integer) itr.next();
            long bits = 1L << i;
            statusMask |= bits;
        }
    }

    @Override
    public LiveOrdersStorage getOrderTable()
    {
        return table2;
    }

    public String getFilterText()
    {
        return filter;
    }

    /**
     * Only stores the text; it reaches the storage on the next applySubscription.
     */
    public void setFilter(String text)
    {
        filter = text;
    }

    public void setRefreshEnabled(boolean refreshEnabled)
    {
        this.refreshEnabled = refreshEnabled;
    }

    @Override
    public Comparison createComparator(List list)
    {
        if (sortMode == SORT_BY_ID)
        {
            return idComparator;
        }
        else if (sortMode == SORT_BY_CUSTOM)
        {
            return SortFactory.forList(list);
        }

        return null;
    }

    @Override
    public int findIndex(Object id)
    {
        return indexOfOrder((Long) id);
    }

    /**
     * A change of parent id, such as 7 to null, counts as a change and so forces a re-sort and a
     * full redraw in updateItems.
     */
    @Override
    public boolean isChanged(BaseDataRecord record, BaseColumnModel oldRow)
    {
        if ((oldRow instanceof OrderRow) && (record instanceof OrderRecord2))
        {
            OrderRow row = (OrderRow) oldRow;
            OrderRecord2 newOrder = (OrderRecord2) record;
            Long oldParent = row.getParentId();
            Long newParent = newOrder.getParentId();
            return !StringUtils.equalsSafe(newParent, oldParent);
        }

        return false;
    }

    @Override
    public void subscribe()
    {
        super.subscribe();

        post(new Runnable()
        {
            @Override
            public void run()
            {
                getTable().setState(ListState.LOADING, null);
                getTable().clear();
            }
        });

        // An account given through setAccount wins over the settings selection.
        Account selectedAccount = account != null
                ? account
                : getSettings().getSelectedAccount();

        if (selectedAccount != null)
        {
            // Each subscription gets a new storage and key; rebuildTable carries the previous
            // storage's filter over.
            rebuildTable();
            applySubscription(selectedAccount);
            needsRefresh = true;
        }
    }

    @Override
    public void unsubscribe()
    {
        super.unsubscribe();

        if (needsRefresh)
        {
            if (table2 != null)
            {
                table2.unsubscribeLiveOrders(getTableKey());
            }

            needsRefresh = false;
        }
    }

    @Override
    public boolean shouldRefresh()
    {
        return refreshEnabled;
    }

    /**
     * The key is baseName plus the next id from LightOrdersCommand, so successive calls use
     * different keys.
     */
    public final void rebuildTable()
    {
        String tableKey = StringUtils.isBlank(baseName)
                ? null
                : baseName + LightOrdersCommand.nextId();
        OrdersTable oldTable = table2;
        table2 = getSettings().createLiveOrdersStorage(tableKey);

        if (oldTable != null)
        {
            table2.setFilter(oldTable.getFilter());
        }
    }

    public int indexOfOrder(final Long orderId)
    {
        return getTable().getItems().indexOf(new OrderPredicate()
        {
            @Override
            public boolean accept(Object item)
            {
                return matchesOrderId(orderId, item);
            }
        });
    }

    /**
     * True only when the record map is non-empty and every value is an OrderRecord2. Every status
     * must also be done or cancelling, inactive, or active, with at least one active outside the
     * first two groups. For example, active plus done gives true, done alone gives false, and any
     * other status gives false.
     */
    public boolean isPendingOnly()
    {
        Map map = table2.getRecordMap();

        if (map == null || map.isEmpty())
        {
            return false;
        }

        Iterator itr = map.values().iterator();
        boolean foundPendingOrders = false;

        do
        {
            if (!itr.hasNext())
            {
                return foundPendingOrders;
            }

            Object object = itr.next();

            if (!(object instanceof OrderRecord2))
            {
                return false;
            }

            OrderRecord2 order = (OrderRecord2) object;
            String status = order.getOrderStatus();

            if (!OrderStatuses.isDoneOrCancelling(status)
                    && !OrderStatuses.isInactive(status))
            {
                if (!OrderStatuses.isActive(status))
                {
                    return false;
                }
                else
                {
                    foundPendingOrders = true;
                }
            }
        }
        while (true);
    }

    public LiveOrderStatusFilterFlagType getStatusFlag()
    {
        return statusFlag;
    }
}
