/*
 * Lets ItemTouchHelper reorder a PageEditAdapter's rows by handing each drag step to the adapter's
 * onItemMove, which moves the row in its list and tells the listener.
 */
package cylerel.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Drags a page editor's selectable rows up and down (long press); no swipe. */
public class ItemMoveCallback extends ItemTouchHelper.Callback {
    private final PageEditAdapter m_adapter;

    public ItemMoveCallback(PageEditAdapter adapter) {
        m_adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only an EditRowHolder whose row is selectable gets UP|DOWN; the base isSelectable
        // refuses a holder with no bound row, and the swipe flags stay 0.
        boolean draggable = viewHolder instanceof PageEditAdapter.EditRowHolder
                && ((PageEditAdapter.EditRowHolder) viewHolder).isSelectable(((PageEditAdapter.EditRowHolder) viewHolder).item());
        return makeMovementFlags(draggable ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        if (m_adapter == null) {
            return false;
        }
        m_adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells the helper the step was taken, even when onItemMove ignored it.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
