/*
 * Keeps the editor's rows in one list and reports each change twice: first to RecyclerView through
 * the notify calls, so the views match the list, then to the RowCallback, which
 * BasePageEditActivity2 implements to hear of edits. The activity reads rows back through
 * getRowAt, and PageEditItemMoveCallback feeds drag steps into onItemMove.
 */
package cylerel.activity.quotes.edit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.ui.table.Expandable;

/**
 * The rows of a watchlist page editor: contract rows and blank rows, which can be moved and
 * removed; the activity (RowCallback) hears of each change.
 */
public abstract class BasePageEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface RowCallback {
        void notifyActivity();
    }

    private final ArrayList m_rows;
    private final RowCallback m_callback;

    /**
     * A null list becomes an empty one; otherwise the caller's list is kept as is, so the adapter
     * and the caller share the same rows.
     */
    public BasePageEditAdapter(ArrayList rows, RowCallback callback) {
        m_rows = rows != null ? rows : new ArrayList();
        m_callback = callback;
    }

    public List getRows() {
        return m_rows;
    }

    public Expandable getRowAt(int position) {
        return (Expandable) m_rows.get(position);
    }

    public int getRowCount() {
        return m_rows.size();
    }

    @Override
    public int getItemCount() {
        return m_rows.size();
    }

    public RowCallback getRowCallback() {
        return m_callback;
    }

    /** Removes the row the holder shows. */
    public void removeRow(int position, RowHolder holder) {
        // The list shrinks before notifyItemRemoved so RecyclerView sees the new count; a position
        // outside the list makes ArrayList.remove throw.
        m_rows.remove(position);
        notifyItemRemoved(position);
        if (m_callback != null) {
            m_callback.notifyActivity();
        }
    }

    @SuppressWarnings("unchecked")
    public void onItemMove(int fromPosition, int toPosition) {
        // Equal or out-of-range positions, such as a holder's -1 before layout, leave the list
        // alone and notify no one.
        if (fromPosition == toPosition || fromPosition < 0 || toPosition < 0
                || fromPosition >= m_rows.size() || toPosition >= m_rows.size()) {
            return;
        }
        // Removing then inserting shifts the rows in between by one: [A,B,C,D] moving 0 to 2
        // becomes [B,C,A,D].
        m_rows.add(toPosition, m_rows.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (m_callback != null) {
            m_callback.notifyActivity();
        }
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        private final RowCallback m_callback;
        private Expandable m_item;

        public RowHolder(View itemView, RowCallback callback) {
            super(itemView);
            m_callback = callback;
        }

        public void bind(Expandable item) {
            m_item = item;
        }

        public Expandable item() {
            return m_item;
        }

        /**
         * The base holder allows removal of no row.
         */
        public boolean canRemove(Expandable item) {
            return false;
        }

        public RowCallback callback() {
            return m_callback;
        }
    }

    /** A blank row: bound, never removed. */
    public static class BlankRowHolder extends RowHolder {
        public BlankRowHolder(View itemView, RowCallback callback) {
            super(itemView, callback);
        }
    }
}
