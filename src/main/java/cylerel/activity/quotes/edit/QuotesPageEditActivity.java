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
 * or unchecks a row. The edited order goes back to the quotes screen (CONTENT_MODIFIED).
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {

    private RowsAdapter m_adapter;

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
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
                    rows.add(new QuoteEditRow(new ConidKey(keys[i]), checked != null && i < checked.length && checked[i]));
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
