package cylerel.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.TreeSet;

/**
 * Recycler adapter of items of which one can be selected. Holders mark their view selected when
 * bound (bindSelection); a tap on a holder selects its item and tells the click listener. The
 * selection holds between minSelected and maxSelected positions: with a maximum above one a tap
 * toggles its position (ExpandableAdapter: the expanded nodes), else it selects only that one.
 * Selected positions follow the rows inserted or removed before them.
 */
public abstract class SelectionAdapter<T, VH extends SelectionAdapter.SelectionViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(SelectionAdapter<T, ?> adapter, T item, View view);
    }

    /** Hears every selection change: the adapter, then the positions deselected and selected. */
    public interface SelectionListener {
        void onSelectionChanged(SelectionAdapter sender, int[] deselectedPositions, int[] selectedPositions);
    }

    private SelectionListener m_selectionListener;

    public void setSelectionListener(SelectionListener listener) {
        m_selectionListener = listener;
    }

    /** Selects only this item (an item not in the adapter clears the selection). */
    public void select(T item) {
        setSelectedItem(item);
    }

    /**
     * Holder whose view reports taps to its adapter.
     */
    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        public final View secondHeader;
        /** The adapter the holder reports its taps to. */
        public final SelectionAdapter adapter;

        public SelectionViewHolder(View itemView, SelectionAdapter adapter) {
            this(itemView, null, adapter);
        }

        public SelectionViewHolder(View itemView, View secondHeader, SelectionAdapter adapter) {
            super(itemView);
            this.secondHeader = secondHeader;
            this.adapter = adapter;
            itemView.setOnClickListener(v -> onClick());
        }

        /** The row was tapped: its item is selected and the click listener told (a holder may ignore taps). */
        public void onClick() {
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                adapter.onItemClicked(position, itemView);
            }
        }

        /** The row was bound selected or not; a holder may show it its own way. */
        public void onSelectionChanged(boolean selected) {
        }
    }

    public final int minSelected;
    public final int maxSelected;
    public final boolean incrementalChangesSupported;
    public Activity activity;
    private final TreeSet<Integer> m_selected = new TreeSet<>();
    private OnItemClickListener<T> m_listener;

    public SelectionAdapter() {
        this(0, 0, false);
    }

    public SelectionAdapter(int minSelected, int maxSelected) {
        this(minSelected, maxSelected, false);
    }

    public SelectionAdapter(int minSelected, int maxSelected, boolean incrementalChangesSupported) {
        this.minSelected = minSelected;
        this.maxSelected = maxSelected;
        this.incrementalChangesSupported = incrementalChangesSupported;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                shiftSelection(start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                m_selected.subSet(start, start + count).clear();
                shiftSelection(start + count, -count);
            }
        });
    }

    /** The selected positions from start on move by delta (rows were inserted or removed before them). */
    private void shiftSelection(int start, int delta) {
        java.util.SortedSet<Integer> moved = new TreeSet<>();
        for (java.util.Iterator<Integer> it = m_selected.tailSet(start).iterator(); it.hasNext(); ) {
            moved.add(it.next() + delta);
            it.remove();
        }
        m_selected.addAll(moved);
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

    /**
     * Position of the item for selection purposes; getPosition by default.
     */
    public int getItemPosition(Object item) {
        return getPosition(item);
    }

    /**
     * The first selected position, NO_POSITION when none is selected.
     */
    public int getSelectedPosition() {
        return m_selected.isEmpty() ? RecyclerView.NO_POSITION : m_selected.first();
    }

    /**
     * The selected positions, ascending.
     */
    public int[] getSelectedPositions() {
        int[] out = new int[m_selected.size()];
        int i = 0;
        for (Integer p : m_selected) {
            out[i++] = p;
        }
        return out;
    }

    public T getSelectedItem() {
        int p = getSelectedPosition();
        return p >= 0 && p < getItemCount() ? getItem(p) : null;
    }

    /**
     * Selects only this position (NO_POSITION: none).
     */
    public void setSelectedPosition(int position) {
        int[] old = getSelectedPositions();
        m_selected.clear();
        if (position >= 0) {
            m_selected.add(position);
        }
        int[] added = position >= 0 && !contains(old, position) ? new int[] {position} : new int[0];
        int[] removed = without(old, position);
        changed(added, removed);
    }

    /**
     * Adds each position to the selection, or takes it out when selected.
     */
    public void toggleSelection(int... positions) {
        if (positions == null || positions.length == 0) {
            return;
        }
        java.util.List<Integer> added = new java.util.ArrayList<>();
        java.util.List<Integer> removed = new java.util.ArrayList<>();
        for (int position : positions) {
            if (m_selected.remove(position)) {
                removed.add(position);
            } else if (position >= 0) {
                m_selected.add(position);
                added.add(position);
            }
        }
        changed(toArray(added), toArray(removed));
    }

    private static int[] toArray(java.util.List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static int[] without(int[] a, int v) {
        int n = 0;
        for (int x : a) {
            if (x != v) {
                n++;
            }
        }
        int[] out = new int[n];
        int i = 0;
        for (int x : a) {
            if (x != v) {
                out[i++] = x;
            }
        }
        return out;
    }

    private void changed(int[] added, int[] removed) {
        onSelectionChanged(added, removed);
        if (m_selectionListener != null) {
            m_selectionListener.onSelectionChanged(this, removed, added);
        }
        if (incrementalChangesSupported) {
            for (int p : added) {
                notifyItemChanged(p);
            }
            for (int p : removed) {
                notifyItemChanged(p);
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Called after the selection changed with the positions selected and deselected.
     */
    public void onSelectionChanged(int[] selected, int[] deselected) {
    }

    public void setSelectedItem(Object item) {
        setSelectedPosition(getItemPosition(item));
    }

    /** Drops the selection kept for the rows shown so far (new rows are coming), without telling anyone. */
    public void clearPending() {
        m_selected.clear();
    }

    public boolean isSelected(int position) {
        return m_selected.contains(position);
    }

    public void bindSelection(SelectionViewHolder holder, int position) {
        holder.itemView.setSelected(isSelected(position));
        holder.itemView.setActivated(isSelected(position));
        holder.onSelectionChanged(isSelected(position));
        if (activity == null) {
            activity = activityOf(holder.itemView.getContext());
        }
    }

    public void bindSelectionState(SelectionViewHolder holder, int position) {
        bindSelection(holder, position);
    }

    void onItemClicked(int position, View view) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (maxSelected > 1) {
            // a selected position stays when taking it out would leave fewer than minSelected,
            // an unselected one stays out when maxSelected positions are already selected
            if (isSelected(position) ? m_selected.size() > minSelected : m_selected.size() < maxSelected) {
                toggleSelection(position);
            }
        } else {
            setSelectedPosition(position);
        }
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
