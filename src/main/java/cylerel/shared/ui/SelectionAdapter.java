package cylerel.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler adapter of items of which one can be selected. Holders mark their view selected when
 * bound (bindSelection); a tap on a holder selects its item and tells the click listener. Header
 * and footer counts are the rows before and after the items that hold no item.
 */
public abstract class SelectionAdapter<T, VH extends SelectionAdapter.SelectionViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener<T> {
        void onItemClick(SelectionAdapter<T, ?> adapter, T item, View view);
    }

    /**
     * Holder whose view reports taps to its adapter.
     */
    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        public final View secondHeader;

        public SelectionViewHolder(View itemView, SelectionAdapter adapter) {
            this(itemView, null, adapter);
        }

        public SelectionViewHolder(View itemView, View secondHeader, SelectionAdapter adapter) {
            super(itemView);
            this.secondHeader = secondHeader;
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    adapter.onItemClicked(position, v);
                }
            });
        }
    }

    public final int headers;
    public final int footers;
    public final boolean incrementalChangesSupported;
    public Activity activity;
    private int m_selected = RecyclerView.NO_POSITION;
    private OnItemClickListener<T> m_listener;

    public SelectionAdapter() {
        this(0, 0, false);
    }

    public SelectionAdapter(int headers, int footers) {
        this(headers, footers, false);
    }

    public SelectionAdapter(int headers, int footers, boolean incrementalChangesSupported) {
        this.headers = headers;
        this.footers = footers;
        this.incrementalChangesSupported = incrementalChangesSupported;
    }

    public abstract T getItem(int position);

    /**
     * Position of the item, -1 when it is not in the adapter.
     */
    public int getPosition(Object item) {
        for (int i = 0; i < getItemCount(); i++) {
            Object o = getItem(i);
            if (o == null ? item == null : o.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        m_listener = listener;
    }

    public int getSelectedPosition() {
        return m_selected;
    }

    public T getSelectedItem() {
        return m_selected >= 0 && m_selected < getItemCount() ? getItem(m_selected) : null;
    }

    public void setSelectedPosition(int position) {
        int old = m_selected;
        m_selected = position;
        if (incrementalChangesSupported) {
            if (old >= 0) {
                notifyItemChanged(old);
            }
            if (position >= 0) {
                notifyItemChanged(position);
            }
        } else {
            notifyDataSetChanged();
        }
    }

    public void setSelectedItem(Object item) {
        setSelectedPosition(getPosition(item));
    }

    public boolean isSelected(int position) {
        return position == m_selected;
    }

    public void bindSelection(SelectionViewHolder holder, int position) {
        holder.itemView.setSelected(isSelected(position));
        holder.itemView.setActivated(isSelected(position));
        if (activity == null) {
            activity = activityOf(holder.itemView.getContext());
        }
    }

    public void bindSelectionState(SelectionViewHolder holder, int position) {
        bindSelection(holder, position);
    }

    void onItemClicked(int position, View view) {
        if (position < headers || position >= getItemCount() - footers) {
            return;
        }
        setSelectedPosition(position);
        if (m_listener != null) {
            m_listener.onItemClick(this, getItem(position), view);
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
