package cylerel.shared.ui.table;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list of table rows whose columns after the first (the fixed column) scroll
 * horizontally together, up to maxScroll pixels. Columns can be pinned (no horizontal scroll),
 * scrolling switched off, and the list frozen (no scrolling and no new layout).
 */
public class FixedColumnTableLayoutManager extends LinearLayoutManager {

    public interface OnHorizontalScroll {
        void onHorizontalOffset(int offset);
    }

    private final int m_maxScroll;
    private final int m_gap;
    private int m_hOffset;
    private boolean m_columnsPinned;
    private boolean m_scrollEnabled = true;
    private boolean m_frozen;
    private boolean m_forceLayout;
    private boolean m_resetOnLayout;
    private boolean m_horizontalLocked;
    private boolean m_verticalLocked;
    private OnHorizontalScroll m_listener;

    public FixedColumnTableLayoutManager(Context context, int maxScroll) {
        this(context, maxScroll, 0);
    }

    /**
     * gap: space kept between the fixed column and the scrolled ones.
     */
    public FixedColumnTableLayoutManager(Context context, int maxScroll, int gap) {
        super(context, RecyclerView.VERTICAL, false);
        m_maxScroll = Math.max(0, maxScroll);
        m_gap = gap;
    }

    public int findFirstVisiblePosition() {
        return findFirstVisibleItemPosition();
    }

    public int findLastVisiblePosition() {
        return findLastVisibleItemPosition();
    }

    /** The last row on screen (load-more of the search lists). */
    public int lastVisiblePosition() {
        return findLastVisibleItemPosition();
    }

    public int getHorizontalOffset() {
        return m_hOffset;
    }

    public void setOnHorizontalScroll(OnHorizontalScroll listener) {
        m_listener = listener;
    }

    /**
     * Pinned columns do not scroll horizontally; the offset goes back to 0.
     */
    public void setColumnsPinned(boolean pinned) {
        m_columnsPinned = pinned;
        if (pinned) {
            setOffset(0);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        m_scrollEnabled = enabled;
    }

    public void setFrozen(boolean frozen) {
        m_frozen = frozen;
    }

    /**
     * The next layout runs even while frozen.
     */
    public void setForceLayout(boolean force) {
        m_forceLayout = force;
    }

    /**
     * Each layout puts the horizontal scroll back to the start.
     */
    public void setResetOnLayout(boolean reset) {
        m_resetOnLayout = reset;
    }

    /**
     * Limits the current gesture to one axis (set by the list for a one-way scroll).
     */
    void lockAxis(boolean horizontal, boolean vertical) {
        m_horizontalLocked = horizontal;
        m_verticalLocked = vertical;
    }

    @Override
    public boolean canScrollVertically() {
        return m_scrollEnabled && !m_frozen && !m_horizontalLocked && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return m_scrollEnabled && !m_frozen && !m_columnsPinned && !m_verticalLocked && m_maxScroll > 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int old = m_hOffset;
        setOffset(Math.max(0, Math.min(m_maxScroll, m_hOffset + dx)));
        return m_hOffset - old;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (m_frozen && !m_forceLayout) {
            return;
        }
        m_forceLayout = false;
        super.onLayoutChildren(recycler, state);
        if (m_resetOnLayout) {
            setOffset(0);
        }
        applyOffset();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        applyOffset();
    }

    private void setOffset(int offset) {
        if (offset != m_hOffset) {
            m_hOffset = offset;
            applyOffset();
            if (m_listener != null) {
                m_listener.onHorizontalOffset(offset);
            }
        }
    }

    /**
     * Shifts every column but the first of each row by the offset.
     */
    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof FixedColumnRowLayout && !((FixedColumnRowLayout) row).isFixedColumnEnabled()) {
                continue;
            }
            if (row instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) row;
                for (int j = 1; j < group.getChildCount(); j++) {
                    group.getChildAt(j).setTranslationX(-m_hOffset + (m_hOffset > 0 ? m_gap : 0));
                }
            }
        }
    }
}
