/*
 * Shows alert orders from an AlertsStorage made by the settings object, sorted by order time.
 * subscribe registers the account listener and returns early when the storage already serves the
 * selected account. Otherwise it queues a clear into LOADING state and subscribes the storage with
 * orderListener, whose results reach updateItems. Because isChanged is always false and the hooks
 * are empty, a merge re-sorts only when rows are added or removed or the batch is flushed.
 */
package app.orders;

import account.Account;

import alerts.AlertsStorage;

import cylerel.shared.fyi.ListState;

import util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.BaseColumnModel;
import model.BaseListModel;

import orders.OrderRecord2;

import utils.BaseDataRecord;
import utils.Comparison;
import utils.DateParser;
import utils.LogUtils;
import utils.OrderPredicate;
import utils.OrdersTable;

public class AlertsLogic
        extends AbstractOrdersLogic
{
    /**
     * One instance, and so one Calendar, serves every AlertsLogic.
     */
    public static final Comparison dateComparator = new DateComparator();
    public final AlertsStorage orderTable;
    public ChildOrderRow placeholder;

    public AlertsLogic(BaseListModel table, ConditionCellItem cellItem)
    {
        super(table, cellItem);
        orderTable = getSettings().createConfig();
        placeholder = new ChildOrderRow(null, null);
        placeholder.setHighlighted(true);
    }

    @Override
    public void onRowsLoaded(List list)
    {
    }

    @Override
    public Comparison createComparator(List list)
    {
        return dateComparator;
    }

    @Override
    public boolean isChanged(BaseDataRecord record, BaseColumnModel oldRow)
    {
        return false;
    }

    @Override
    public int findIndex(Object id)
    {
        return findOrderIndex((Long) id);
    }

    @Override
    public OrdersTable getOrderTable()
    {
        return orderTable;
    }

    @Override
    public void prepareRows(List list)
    {
    }

    @Override
    public void subscribe()
    {
        super.subscribe();

        Account selectedAccount = getSettings().getSelectedAccount();
        // When this check returns early, the account listener has already been registered by
        // super.subscribe.
        boolean alreadySubscribed = StringUtils.equalsSafe(selectedAccount, orderTable.getAccount());

        if (alreadySubscribed)
        {
            LogUtils.logWithFlag(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s",
                    selectedAccount), true);

            return;
        }

        dispatcher.execute(new Runnable()
        {
            @Override
            public void run()
            {
                getTable().setState(ListState.LOADING, null);
                getTable().clear();
            }
        });

        // Without a selected account nothing is requested, and the queued runnable still leaves
        // the table empty in LOADING state.
        if(selectedAccount != null)
        {
            orderTable.subscribe(selectedAccount, getOrderListener());
        }
    }

    @Override
    public void unsubscribe()
    {
        super.unsubscribe();

        if (orderTable != null)
        {
            orderTable.unsubscribe();
        }
    }

    /**
     * Every item must be an OrderRow with a non-null order, since accept reads its key directly.
     */
    public int findOrderIndex(final Long id)
    {
        return getTable().getItems().indexOf(new OrderPredicate()
        {
            @Override
            public boolean accept(Object object)
            {
                return ((OrderRow) object).getOrder().getKey().equals(id);
            }
        });
    }

    /**
     * Orders rows ascending by parsed order time. A null left order gives -1 before the right one
     * is read, and a null right order then gives 1. A time that fails to parse counts as 0, so
     * such rows sort before any parsed time after the epoch.
     */
    public static class DateComparator
            implements Comparison
    {
        public final Calendar calendar = Calendar.getInstance();

        @Override
        public int compare(Object o1, Object o2)
        {
            OrderRecord2 lhs = ((OrderRow) o1).getOrder();

            if (lhs == null)
            {
                return -1;
            }

            OrderRecord2 rhs = ((OrderRow) o2).getOrder();

            if (rhs == null)
            {
                return 1;
            }

            Date lDate = null;
            Date rDate = null;

            try
            {
                lDate = DateParser.parse(lhs.getOrderTime(), calendar);
            }
            catch (Exception ignored)
            {
            }

            try
            {
                rDate = DateParser.parse(rhs.getOrderTime(), calendar);
            }
            catch (Exception ignored)
            {
            }

            long lTime = 0L;

            if (lDate != null)
            {
                lTime = lDate.getTime();
            }

            long rTime = 0L;

            if (rDate != null)
            {
                rTime = rDate.getTime();
            }

            // For example, 1000 against 2000 gives -1, and equal times give 0.
            return lTime < rTime ? -1 : (lTime == rTime ? 0 : 1);
        }
    }
}
