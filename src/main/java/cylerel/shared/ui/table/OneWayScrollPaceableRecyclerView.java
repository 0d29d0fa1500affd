/*
 * Decides the scroll axis of each touch gesture for a table list laid out by
 * FixedColumnTableLayoutManager. A down event resets the decision and passes the lock flags for
 * the current horizontal setting to the layout manager. The first move past the touch slop picks
 * horizontal when horizontal scrolling is allowed and the finger went farther across than down,
 * else vertical, and locks the layout manager to that axis until the next down. Row taps go to a
 * RowClickSupport made on demand. The layout manager's horizontal offset becomes a scrolled or not
 * scrolled flag, reported to the HScrollListener only when it flips.
 */
package cylerel.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List of table rows that scrolls along one axis per gesture: the first move decides whether the
 * gesture scrolls the rows vertically or the columns horizontally (see
 * FixedColumnTableLayoutManager). Taps on rows go to the row click listener; horizontal scrolling
 * is reported as scrolled (offset above 0) or not.
 */
public class OneWayScrollPaceableRecyclerView extends RecyclerView {

    public interface HScrollListener {
        void onHScroll(boolean scrolled);
    }

    /**
     * Distance in pixels a finger must move before the gesture's axis is decided.
     */
    private final int m_touchSlop;
    private RowClickSupport m_rowClickSupport;
    private HScrollListener m_hScrollListener;
    private boolean m_allowHorizontalScroll = true;
    private float m_downX;
    private float m_downY;
    /**
     * Set by the first move past the slop and cleared on down, up and cancel, so each gesture
     * decides its axis once.
     */
    private boolean m_axisDecided;
    /**
     * Last reported scrolled state; it starts false, so an offset of 0 at first reports nothing.
     */
    private boolean m_hScrolled;

    public OneWayScrollPaceableRecyclerView(Context context) {
        this(context, null);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRowClickListener(RowClickSupport.OnRowClickListener listener) {
        // RowClickSupport is made only once a non-null listener arrives, since its constructor
        // registers it as an item touch listener; later calls, null included, just replace the
        // listener.
        if (m_rowClickSupport == null) {
            if (listener == null) {
                return;
            }
            m_rowClickSupport = new RowClickSupport(this);
        }
        m_rowClickSupport.setListener(listener);
    }

    public void setHScrollListener(HScrollListener listener) {
        m_hScrollListener = listener;
    }

    public void allowHorizontalScroll(boolean allow) {
        m_allowHorizontalScroll = allow;
        // Takes effect at once on an attached layout manager; without one, setLayoutManager
        // applies the setting later.
        LayoutManager lm = getLayoutManager();
        if (lm instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) lm).lockAxis(false, !allow);
        }
    }

    public void scrollToRow(int row) {
        if (row >= 0) {
            scrollToPosition(row);
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FixedColumnTableLayoutManager) {
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) layout;
            lm.lockAxis(false, !m_allowHorizontalScroll);
            lm.setOnHorizontalScroll(offset -> {
                // Any offset above 0 counts as scrolled; offsets 0, 12, 30, 0 give two calls, true
                // and then false.
                boolean scrolled = offset > 0;
                if (scrolled != m_hScrolled) {
                    m_hScrolled = scrolled;
                    if (m_hScrollListener != null) {
                        m_hScrollListener.onHScroll(scrolled);
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Both entry points track, as an event can reach either; a repeat is harmless since down
        // only resets and a decided axis is not decided again.
        trackAxis(e);
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        trackAxis(e);
        return super.onTouchEvent(e);
    }

    private void trackAxis(MotionEvent e) {
        LayoutManager layout = getLayoutManager();
        if (!(layout instanceof FixedColumnTableLayoutManager)) {
            return;
        }
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) layout;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = e.getX();
                m_downY = e.getY();
                m_axisDecided = false;
                lm.lockAxis(false, !m_allowHorizontalScroll);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!m_axisDecided) {
                    float dx = Math.abs(e.getX() - m_downX);
                    float dy = Math.abs(e.getY() - m_downY);
                    if (dx > m_touchSlop || dy > m_touchSlop) {
                        m_axisDecided = true;
                        // Equal distances count as vertical; with a slop of 16, dx 20 and dy 20
                        // pick vertical.
                        boolean horizontal = m_allowHorizontalScroll && dx > dy;
                        lm.lockAxis(horizontal, !horizontal);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_axisDecided = false;
                break;
            default:
                break;
        }
    }
}
