package cylerel.activity.quotes.edit;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import conid.ConidKey;
import cylerel.app.R;

/**
 * The watchlist page editor of the regular (non-Impact) quotes screen: the page's contracts (the
 * intent's conid@exchange keys) in a list that can be dragged into another order; a click checks
 * or unchecks a row, and the remove button takes the checked rows off the page. The edited rows go
 * back to the quotes screen (CONTENT_MODIFIED).
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {

    private RowsAdapter m_adapter;

    @Override
    public int contentRes() {
        return R.layout.v_quote_page_edit;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        android.view.View remove = findViewById(R.id.delete_btn);
        if (remove != null) {
            remove.setOnClickListener(v -> removeCheckedRows());
        }
    }

    /** Takes the checked rows out of the list. */
    public void removeCheckedRows() {
        java.util.List rows = m_adapter.getItems();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (((QuoteEditRow) rows.get(i)).isExpanded()) {
                rows.remove(i);
            }
        }
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    @Override
    public PageEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(m_adapter);
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, String pageName, String[] keys, boolean[] checked) {
        ArrayList<QuoteEditRow> rows = new ArrayList<>();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    // the contract's record (its symbol, name) as the session knows it
                    ConidKey key = new ConidKey(keys[i]);
                    control.Record record = control.Control.getInstance().getRecord(keys[i]);
                    key.setRecord(record);
                    QuoteEditRow row = new QuoteEditRow(key, checked != null && i < checked.length && checked[i]);
                    row.setRecord(record);
                    rows.add(row);
                }
            }
        }
        m_adapter = new RowsAdapter(rows, this);
    }

    /** One text row per contract: its name (the key while the contract is not known yet). */
    public static class RowsAdapter extends PageEditAdapter {

        public RowsAdapter(ArrayList rows, PageEditAdapter.ItemUpdateCallback callback) {
            super(rows, callback);
        }

        @NonNull
        @Override
        public EditRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setBackgroundResource(R.drawable.page_edit_row);
            return new RowHolder(view, getCallback());
        }

        @Override
        public void onRowBound(int position, EditRowHolder holder) {
            QuoteEditRow row = (QuoteEditRow) rowAt(position);
            String name = row.isBlank() ? null : row.getDisplayName();
            if (name == null && !row.isBlank()) {
                name = row.getSource().symbol();
            }
            ((TextView) holder.itemView).setText(name != null ? name : row.getKey());
            holder.itemView.setActivated(row.isExpanded());
        }
    }
}
