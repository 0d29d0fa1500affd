/*
 * Draws a divider under each list row except the last: getItemOffsets reserves the divider's
 * height below a row, and onDraw paints the theme drawable into that gap across the list's width
 * inside its padding.
 */
package cylerel.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider below every row of a list but the last.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme has no list divider; then no gap is reserved and nothing is drawn.
     */
    private final Drawable m_divider;

    public ListItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        m_divider = a.getDrawable(0);
        a.recycle();
    }

    private int dividerHeight() {
        // At least 1 pixel, so a drawable with no intrinsic height (-1) still shows a line.
        return m_divider != null ? Math.max(1, m_divider.getIntrinsicHeight()) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // With 5 items, positions 0 to 3 get the gap and position 4 gets none; a view with no
        // adapter position (-1) gets none.
        outRect.set(0, 0, 0, position >= 0 && position < count - 1 ? dividerHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (m_divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Same test as getItemOffsets, so each line lands in the gap reserved for it.
            if (position < 0 || position >= count - 1) {
                continue;
            }
            int top = child.getBottom();
            m_divider.setBounds(left, top, right, top + dividerHeight());
            m_divider.draw(c);
        }
    }
}
