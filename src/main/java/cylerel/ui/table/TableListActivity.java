package cylerel.ui.table;

import android.view.View;
import android.widget.ListView;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.BaseTableAdapter;

/**
 * A single-fragment screen that also shows a table in a ListView of its own layout (listId(); -1
 * when it has none), e.g. the order ticket's list of the contract's live orders. The activity's
 * counterpart of ContractOrdersFragment's list handling.
 */
public abstract class TableListActivity<T extends BaseSubscription, U extends ActivityFeatures> extends BaseSingleFragmentActivity<U> {

    private ListView m_list;

    /** The id of the screen's list view; -1 when the screen shows no list. */
    public abstract int listId();

    /** The table shown in the list; null before it is made. */
    public abstract BaseTableAdapter adapter();

    @SuppressWarnings("unchecked")
    @Override
    public T getSubscription() {
        return (T) super.getSubscription();
    }

    /** The list view under listId(), looked up once it exists; null when the screen has none. */
    public ListView getList() {
        if (m_list == null && listId() != -1) {
            View view = findViewById(listId());
            if (view instanceof ListView) {
                m_list = (ListView) view;
            }
        }
        return m_list;
    }

    /** Shows the table in the list and redraws it. */
    public void bindTable() {
        BaseTableAdapter table = adapter();
        ListView list = getList();
        if (table == null) {
            return;
        }
        if (list != null) {
            table.setListView(list);
            if (list.getAdapter() != table) {
                list.setAdapter(table);
            }
        }
        table.notifyDataSetChanged();
    }
}
