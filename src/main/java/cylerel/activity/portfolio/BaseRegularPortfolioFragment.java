package cylerel.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.ui.table.TableController;
import cylerel.shared.util.BaseUIUtil;

import control.Record;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

/**
 * A portfolio page whose table (a PortfolioTableCore) is shown in a RecyclerView (listId() in
 * layoutResId()). The page's subscription (a BasePortfolioSubscription) binds the table when the
 * fragment is bound; a click on a position opens its contract details; scrolling tells the page
 * the first row on screen (onViewportPositionChanged).
 */
public abstract class BaseRegularPortfolioFragment<T extends BasePortfolioSubscription> extends BasePortfolioFragment {

    private OneWayScrollPaceableRecyclerView m_recyclerView;
    private final PortfolioTableContext m_tableContext = new TableContext();

    @Override
    public abstract T createSubscription(BaseSubscription.SubscriptionKey key, Object... params);

    @SuppressWarnings("unchecked")
    @Override
    public T getOrCreateSubscription() {
        return (T) super.getOrCreateSubscription();
    }

    /** The RecyclerView's id in the layout. */
    public abstract int listId();

    public abstract int layoutResId();

    public abstract TableController adapter();

    public abstract PortfolioTableCore regularPortfolioAdapter();

    /** The first row on screen changed (scrolling). */
    public abstract void onViewportPositionChanged(int firstVisiblePosition);

    /**
     * true: one subscription per page class, whatever container shows it; false: the fragment's
     * own key (scoped under the screen and container).
     */
    public boolean useStaticSubscriptionKey() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return useStaticSubscriptionKey()
                ? createSubscriptionKeyImpl(getClass().getName(), null, 0)
                : super.createSubscriptionKey();
    }

    /** The page as its table's owner (the table adapters' host). */
    public PortfolioTableContext tableContext() {
        return m_tableContext;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutResId(), container, false);
        onBaseCreateViewGuarded(root, savedInstanceState);
        return root;
    }

    /** Finds the list, gives it the fixed-column layout and hands row clicks to onRowClick. */
    public void initRecyclerView() {
        m_recyclerView = (OneWayScrollPaceableRecyclerView) findViewById(listId());
        Activity activity = getActivity();
        m_recyclerView.setLayoutManager(new FixedColumnTableLayoutManager(activity, BaseUIUtil.getScreenWidth(activity)));
        m_recyclerView.setOnRowClickListener((position, adapter) -> onRowClick(position));
    }

    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    /** A row was clicked: the table handles it. */
    public void onRowClick(int position) {
        PortfolioTableCore table = regularPortfolioAdapter();
        if (table != null && position >= 0 && position < table.getRows().size()) {
            table.onRowClick(table.getItem(position));
        }
    }

    /** A position row (of the record) was clicked: its contract details open. */
    public void onPositionItemClick(int position, BaseColumnModel row, Record record) {
        if (record != null) {
            m_tableContext.onPositionClickAction(new PortfolioPosition(record, null));
        }
    }

    @Override
    public void bindTable() {
        PortfolioTableCore table = regularPortfolioAdapter();
        T subscription = getOrCreateSubscription();
        if (table != null) {
            table.setHost(subscription);
            table.getPortfolioModel().setSubscription(subscription);
            if (m_recyclerView != null && m_recyclerView.getAdapter() != table) {
                m_recyclerView.setAdapter(table);
            }
            table.reload();
        }
    }

    @Override
    public void unbindTable() {
        PortfolioTableCore table = regularPortfolioAdapter();
        if (table != null) {
            table.getPortfolioModel().setSubscription(null);
        }
    }

    private int firstVisiblePosition() {
        RecyclerView.LayoutManager manager = m_recyclerView != null ? m_recyclerView.getLayoutManager() : null;
        return manager instanceof LinearLayoutManager ? ((LinearLayoutManager) manager).findFirstVisibleItemPosition() : -1;
    }

    /** Tells the page the first row on screen as the list scrolls. */
    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy != 0) {
                onViewportPositionChanged(firstVisiblePosition());
            }
        }
    }

    /** The page seen by its table. */
    private class TableContext implements PortfolioTableContext {
        @Override
        public View findViewById(int id) {
            return BaseRegularPortfolioFragment.this.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            activity.runOnUiThread(runnable);
            return true;
        }

        @Override
        public Activity activity() {
            return getActivity();
        }

        @Override
        public void onPositionClickAction(PortfolioPosition position) {
            getOrCreateSubscription().openContractDetails(position, null);
        }

        /** snapToTop: back to the first row; else the viewport is told again where it is. */
        @Override
        public void viewportSynch(boolean snapToTop) {
            if (snapToTop && m_recyclerView != null) {
                m_recyclerView.scrollToPosition(0);
                onViewportPositionChanged(0);
            } else {
                onViewportPositionChanged(firstVisiblePosition());
            }
        }

        @Override
        public void onPositionItemClick(int sysId, BaseColumnModel panelModel, PortfolioPosition selectedPortfolioPosition) {
            if (selectedPortfolioPosition != null) {
                onPositionClickAction(selectedPortfolioPosition);
            }
        }

        @Override
        public int getViewportRowsCount() {
            RecyclerView.LayoutManager manager = m_recyclerView != null ? m_recyclerView.getLayoutManager() : null;
            if (!(manager instanceof LinearLayoutManager)) {
                return 0;
            }
            LinearLayoutManager linear = (LinearLayoutManager) manager;
            int first = linear.findFirstVisibleItemPosition();
            return first < 0 ? 0 : linear.findLastVisibleItemPosition() - first + 1;
        }

        @Override
        public BaseSubscription.SubscriptionKey createSubscriptionKey() {
            return BaseRegularPortfolioFragment.this.createSubscriptionKey();
        }

        @Override
        public PortfolioHost getBasePortfolioSubscription() {
            return getOrCreateSubscription();
        }
    }
}
