package cylerel.ui.table;

import android.view.View;
import android.widget.ListView;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * Fragment showing one table in the list view listId(). The subscription binds the table when
 * the fragment is bound to it (data may arrive) and unbinds it when the fragment leaves.
 */
public abstract class TableListFragment<T extends BaseSubscription> extends BaseFragment<T> {

    private boolean m_tableBound;

    /**
     * Id of the list view in the fragment's layout.
     */
    public abstract int listId();

    /**
     * The fragment's table: its adapter (a TableController, BaseTableAdapter or TableAdapter, as
     * the subclass keeps it).
     */
    public abstract Object adapter();

    /** The list view of listId() (getListView as a View). */
    public View getList() {
        return getListView();
    }

    /** Sets up the list view when the fragment's view is made; subclasses style it. */
    public View initList() {
        return getListView();
    }

    public ListView getListView() {
        View root = getView();
        View list = root != null ? root.findViewById(listId()) : null;
        return list instanceof ListView ? (ListView) list : null;
    }

    /**
     * The subscription is bound: the list shows its rows from now on.
     */
    public void bindTable() {
        m_tableBound = true;
        ListView list = getListView();
        if (list != null && list.getAdapter() instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }

    public void unbindTable() {
        m_tableBound = false;
    }
}
