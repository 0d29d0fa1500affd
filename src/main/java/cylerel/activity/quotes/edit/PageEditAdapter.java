package cylerel.activity.quotes.edit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.table.KeyedTableRow;
import cylerel.shared.ui.table.Expandable;

/**
 * The rows of a page editor (tabs, sections): each row can be checked (its expanded flag) and,
 * when selectable, dragged to another place. Row changes are reported to the listener.
 */
public abstract class PageEditAdapter extends RecyclerView.Adapter<PageEditAdapter.EditRowHolder> {

    /** Told when a row was checked, unchecked or moved. */
    public interface Listener {
        void onRowChanged();
    }

    public interface ItemUpdateCallback extends Listener {
    }

    private final ArrayList m_rows;
    private final Listener m_listener;

    public PageEditAdapter(ArrayList rows, Listener listener) {
        m_rows = rows != null ? rows : new ArrayList();
        m_listener = listener;
    }

    /** The rows, as keyed rows (every editor's rows have a key). */
    @SuppressWarnings("unchecked")
    public List<KeyedTableRow> items() {
        return (List<KeyedTableRow>) m_rows;
    }

    public List getItems() {
        return m_rows;
    }

    public Expandable rowAt(int position) {
        return (Expandable) m_rows.get(position);
    }

    public Expandable getItem(int position) {
        return rowAt(position);
    }

    public int getRowCount() {
        return m_rows.size();
    }

    @Override
    public int getItemCount() {
        return m_rows.size();
    }

    public Listener listener() {
        return m_listener;
    }

    public ItemUpdateCallback getCallback() {
        return m_listener instanceof ItemUpdateCallback ? (ItemUpdateCallback) m_listener : null;
    }

    /** A row was bound to its holder. */
    public void onRowBound(int position, EditRowHolder holder) {
    }

    public void updateHolder(int position, RowHolder holder) {
    }

    @Override
    public void onBindViewHolder(EditRowHolder holder, int position) {
        holder.bindItem(rowAt(position));
        onRowBound(position, holder);
    }

    /** Moves the row at from to to (the rows between shift by one). */
    @SuppressWarnings("unchecked")
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition == toPosition || fromPosition < 0 || toPosition < 0
                || fromPosition >= m_rows.size() || toPosition >= m_rows.size()) {
            return;
        }
        m_rows.add(toPosition, m_rows.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (m_listener != null) {
            m_listener.onRowChanged();
        }
    }

    /** A row's view: a click checks or unchecks the row. */
    public static class EditRowHolder extends RecyclerView.ViewHolder {
        private final Listener m_listener;
        private Expandable m_item;

        public EditRowHolder(View itemView, Listener listener) {
            super(itemView);
            m_listener = listener;
            itemView.setOnClickListener(v -> onItemClick(m_item));
        }

        public void bindItem(Expandable item) {
            m_item = item;
        }

        public Expandable item() {
            return m_item;
        }

        public void onItemClick(Expandable item) {
            if (item == null) {
                return;
            }
            item.setExpanded(!item.isExpanded());
            itemView.setActivated(item.isExpanded());
            if (m_listener != null) {
                m_listener.onRowChanged();
            }
        }

        /** Whether the row may be dragged. */
        public boolean isSelectable(Expandable item) {
            return item != null;
        }
    }

    public static class RowHolder extends EditRowHolder {
        public RowHolder(View itemView, ItemUpdateCallback callback) {
            super(itemView, callback);
        }

        public void setItem(Expandable item) {
            bindItem(item);
        }
    }
}
