/*
 * Feeds ItemTouchHelper drags on a BasePageEditAdapter into its onItemMove, which reorders the row
 * list and tells the RowCallback.
 */
package cylerel.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Drags a watchlist page editor's rows up and down; with longPressDrag the drag starts on a long press. */
public class PageEditItemMoveCallback extends ItemTouchHelper.Callback {
    private final BasePageEditAdapter m_adapter;
    private final boolean m_longPressDrag;

    public PageEditItemMoveCallback(BasePageEditAdapter adapter, boolean longPressDrag) {
        m_adapter = adapter;
        m_longPressDrag = longPressDrag;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // When false, ItemTouchHelper starts a drag only through its startDrag call.
        return m_longPressDrag;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder may move up or down; no swipe direction is given, so onSwiped has nothing
        // to do.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (m_adapter == null) {
            return false;
        }
        // getAdapterPosition can return -1 during layout; onItemMove ignores such positions.
        m_adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
