/*
 * Keeps a list model of order rows in step with batches of order data. Load results and errors
 * arrive through orderListener, and account changes arrive through accountListener. Each one is
 * handed to the dispatcher's execute before it touches the table. updateItems merges a batch. It
 * turns each incoming object into a record through the subclass's order table and finds its row
 * with findIndex. It then removes, updates, replaces or appends rows, and it sorts and trims to
 * the model's limit only when something changed. Subclasses supply the order table, comparator,
 * change test and index lookup.
 */
package app.orders;

import account.Account;
import account.AccountListener;

import cylerel.shared.fyi.ListState;

import control.Control;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import model.BaseColumnModel;
import model.BaseListModel;

import cylerel.shared.ui.table.FilterTextChangedEvent;
import orders.OrderRecord2;

import utils.BaseDataRecord;
import utils.Comparison;
import utils.LogUtils;
import utils.OrderPredicate;
import utils.OrdersTable;
import utils.Sorter;

public abstract class AbstractOrdersLogic
{
    public final BaseListModel table;
    public final ConditionCellItem dispatcher;
    /**
     * When false, subscribe and unsubscribe leave accountListener unregistered, so account changes
     * do not resubscribe.
     */
    public final boolean autoSubscribe;

    public AbstractOrdersLogic(BaseListModel table, ConditionCellItem item)
    {
        this(table, item, true);
    }

    public AbstractOrdersLogic(BaseListModel table, ConditionCellItem item, boolean autoSubscribe)
    {
        this.table = table;
        this.dispatcher = item;
        this.autoSubscribe = autoSubscribe;
    }

    public static BaseListModel tableOf(AbstractOrdersLogic logic)
    {
        return logic.table;
    }

    public abstract OrdersTable getOrderTable();

    public abstract Comparison createComparator(List list);

    public abstract boolean isChanged(BaseDataRecord record, BaseColumnModel row);

    public abstract int findIndex(Object id);

    /**
     * Hook run on the current items before a non-flushing merge; flushing merges skip it.
     */
    public void prepareRows(List list)
    {
    }

    public void onRowsLoaded(List list)
    {
    }

    /**
     * A structure change redraws the whole model; otherwise listeners get an indices-changed event
     * with an empty index array.
     */
    public void updateListState(boolean structureChanged)
    {
        if (structureChanged)
        {
            table.notifyAllChanged();
        }
        else
        {
            table.fireIndicesChanged(new int[0]);
        }
    }

    public boolean shouldRefresh()
    {
        return true;
    }

    /**
     * The table is always cleared; the subscription is dropped only when shouldRefresh returns
     * true, which is the default.
     */
    public void refresh()
    {
        table.clear();

        if (shouldRefresh())
        {
            unsubscribe();
        }
    }

    public Control getSettings()
    {
        return Control.getInstance();
    }

    public void setFilter(OrderPredicate predicate)
    {
        OrdersTable ordersTable = getOrderTable();

        if (ordersTable != null)
        {
            ordersTable.setFilter(predicate);
        }
    }

    public void subscribe()
    {
        if (autoSubscribe)
        {
            getSettings().registerAccountListener(accountListener);
        }
    }

    public void unsubscribe()
    {
        if (autoSubscribe)
        {
            getSettings().unregisterAccountListener(accountListener);
        }
    }

    public FilterTextChangedEvent getOrderListener()
    {
        return orderListener;
    }

    public void post(Runnable runnable)
    {
        dispatcher.execute(runnable);
    }

    public BaseListModel getTable()
    {
        return table;
    }

    public final AtomicBoolean loading = new AtomicBoolean();
    public final AccountListener accountListener = new AccountListener()
    {
        @Override
        public void accountSelected(Account newAccount)
        {
            if (LogUtils.isLogEnabled())
            {
                LogUtils.logDebug("AbstractOrdersLogic: accountChangeEvent. New account is: " + newAccount);
            }

            // Resubscribing goes through the dispatcher and calls the overridable subscribe, so a
            // subclass picks up the new account in its own override.
            dispatcher.execute(this::resubscribe);
        }

        private void resubscribe()
        {
            subscribe();
        }
    };
    /**
     * Passed to storages when subscribing; both callbacks only queue work on the dispatcher, so
     * table changes happen inside a dispatcher run.
     */
    public final FilterTextChangedEvent orderListener =
            new FilterTextChangedEvent()
            {
                @Override
                public void onError(String errorText)
                {
                    dispatcher.execute(() -> showError(errorText));
                }

                @Override
                public void onLoaded(List list, boolean flush)
                {
                    dispatcher.execute(() -> applyRows(list, flush));
                }

                public final void applyRows(List list, boolean flush)
                {
                    updateItems(list, flush);
                }

                public final void showError(String text)
                {
                    // ERROR state is set before notifyAllChanged so the redraw already sees it.
                    tableOf(AbstractOrdersLogic.this).setState(ListState.ERROR, null);
                    tableOf(AbstractOrdersLogic.this).notifyAllChanged();
                    dispatcher.showError(text);
                }
            };

    public boolean isLoading()
    {
        return loading.get();
    }

    /**
     * Merges one batch into the model's items list in place. For example, take limit 3, items [A,
     * B], flush false and incoming C and D that are not found. Both are appended, the sort runs,
     * and the last of the four sorted rows is removed.
     */
    public void updateItems(List list, boolean flush)
    {
        loading.set(true);
        int size = list.size();
        List items = table.getItems();
        boolean modelChanged = false;

        // Flushing drops every current row, so each incoming record is appended as new and the
        // batch counts as changed.
        if (flush)
        {
            modelChanged = true;
            items.clear();
        }
        else
        {
            prepareRows(items);
        }

        for (int i = 0; i < size; i++)
        {
            Object object = list.get(i);
            BaseDataRecord record = getOrderTable().toRecord(object);
            // The shown subclasses cast this object to Long, so incoming elements are order keys.
            int index = findIndex(object);

            // A null record means no row for this key: an existing row is removed and nothing is
            // added.
            if (record == null)
            {
                if (index != -1)
                {
                    items.remove(index);
                    modelChanged = true;
                }

                continue;
            }

            BaseColumnModel row = null;

            if (index != -1)
            {
                row = (BaseColumnModel) items.get(index);
            }

            // Built even for a found row, but used only when that row is replaced or when
            // appending.
            BaseColumnModel newRow = dispatcher.createRow(record, row);

            if (index != -1)
            {
                // isChanged is asked only until the first change; after that the batch stays
                // changed.
                if (!modelChanged)
                {
                    modelChanged = isChanged(record, row);
                }

                // An OrderRow given an OrderRecord2 is updated in place, keeping its level, child
                // ids and parent; other rows are swapped for newRow.
                if ((row instanceof OrderRow) && (record instanceof OrderRecord2))
                {
                    ((OrderRow) row).setOrder((OrderRecord2) record);
                }
                else
                {
                    items.set(index, newRow);
                }
            }
            else
            {
                items.add(newRow);
                modelChanged = true;
            }
        }

        // Sorting and trimming run only for a changed batch, so in-place updates that isChanged
        // rejects keep their positions.
        if (modelChanged)
        {
            Comparison comparison = createComparator(items);

            if (comparison != null)
            {
                Sorter.instance().sort(items, comparison);
            }

            int limit = table.getLimit();

            // A limit of zero or less means no cap; otherwise rows past the limit are removed from
            // the sorted end.
            if (limit > 0)
            {
                while (items.size() > limit)
                {
                    items.remove(items.size() - 1);
                }
            }
        }

        ListState state = items.isEmpty() ? ListState.EMPTY : ListState.LOADED;
        table.setState(state, null);
        onRowsLoaded(items);
        updateListState(modelChanged);
        loading.set(false);
    }
}
