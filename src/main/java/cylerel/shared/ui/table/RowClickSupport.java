/*
 * Turns single taps on a RecyclerView's rows into row click calls. The constructor registers the
 * object as an item touch listener, and each touch event is fed to a GestureDetector that flags a
 * completed single tap. The row under the tap point is then looked up, and its adapter position is
 * passed on with the adapter.
 */
package cylerel.shared.ui.table;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports single taps on the rows of a RecyclerView to a row click listener, with the row's
 * adapter position.
 */
public class RowClickSupport implements RecyclerView.OnItemTouchListener {

    /**
     * Told the adapter position of a tapped row. The same listener type is named
     * TableListeners.ItemClickListener and TableAdapter.RowClickListener.
     */
    public interface OnRowClickListener {
        void onRowClick(int position, RecyclerView.Adapter adapter);
    }

    private final RecyclerView m_recyclerView;
    private final GestureDetector m_detector;
    private OnRowClickListener m_listener;

    public RowClickSupport(RecyclerView recyclerView) {
        m_recyclerView = recyclerView;
        m_detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the up event of a tap, the only case in
                // which a row is looked up.
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(this);
    }

    public void setListener(OnRowClickListener listener) {
        m_listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        OnRowClickListener listener = m_listener;
        if (listener != null && m_detector.onTouchEvent(e)) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                int position = rv.getChildAdapterPosition(child);
                // A row being removed or not yet laid out has no position and is skipped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onRowClick(position, m_recyclerView.getAdapter());
                }
            }
        }
        // Never intercepts, so scrolling and the row's own child views still get every event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
