package orderlist;

import android.os.Handler;
import android.os.Looper;

import app.orders.AbstractOrdersLogic;
import app.orders.ConditionCellItem;

import cylerel.shared.ui.table.BaseTableAdapter;

import model.BaseListModel;
import model.OrderFieldBase;

import utils.LogUtils;

/**
 * A list model filled by an orders logic: the logic's work runs in order on the main thread (where
 * the list is drawn), onStart subscribes the logic and onStop drops its subscription.
 */
public abstract class OrderPanelBase extends BaseListModel implements ConditionCellItem {
    private static final Handler s_mainHandler = new Handler(Looper.getMainLooper());
    private BaseTableAdapter m_adapter;

    public OrderPanelBase() {
        super(new OrderFieldBase());
    }

    /** The logic that fills this list. */
    public abstract AbstractOrdersLogic getLogic();

    /** Text typed to narrow the list. */
    public abstract void onText(String text);

    /** The title of the list: its text when empty. */
    public abstract String getTitle();

    @Override
    public String getEmptyText() {
        return getTitle();
    }

    /** The table showing the rows: it is redrawn on each change. */
    public void attachOrdersAdapter(BaseTableAdapter adapter) {
        m_adapter = adapter;
    }

    public BaseTableAdapter getAdapter() {
        return m_adapter;
    }

    /** The rows shown: all rows unless a subclass hides some. */
    public java.util.List visibleRows() {
        return getItems();
    }

    /** The rows shown (visibleRows), as the table's positions count them. */
    public java.util.List getRows() {
        return visibleRows();
    }

    public int getRowCount() {
        return visibleRows().size();
    }

    public void onStart() {
        AbstractOrdersLogic logic = getLogic();
        if (logic != null) {
            logic.subscribe();
        }
    }

    public void onStop() {
        AbstractOrdersLogic logic = getLogic();
        if (logic != null) {
            logic.unsubscribe();
        }
    }

    /** Tasks are posted, never run inline, so they keep the order they were handed over in. */
    @Override
    public void execute(Runnable task) {
        s_mainHandler.post(task);
    }

    @Override
    public void showError(String errorText) {
        onError(errorText);
    }

    /** The list failed to load. */
    public void onError(String errorText) {
        LogUtils.logError(getName() + ": " + errorText);
    }
}
