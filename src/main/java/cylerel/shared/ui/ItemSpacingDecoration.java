/*
 * Adds bottomSpacing pixels below the last adapter item only, and only when that item is not at
 * position 0, so a single-item list gets no extra space.
 */
package cylerel.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int bottomSpacing;

    public ItemSpacingDecoration(Context context, int dimenId) {
        this(context.getResources().getDimensionPixelSize(dimenId));
    }

    /** No extra space after the last item. */
    public ItemSpacingDecoration() {
        this(0);
    }

    public ItemSpacingDecoration(int bottomSpacing) {
        // Negative sizes are clamped to zero.
        this.bottomSpacing = Math.max(bottomSpacing, 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For an empty adapter the last index is -1, which equals NO_POSITION, but the position >
        // 0 check then adds nothing.
        final int position = parent.getChildLayoutPosition(view);
        if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
            if (position > 0) {
                outRect.set(0, 0, 0, bottomSpacing);
            }
        }
    }
}
