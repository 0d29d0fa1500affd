/*
 * Finishes a delete-button slide-out: when the animation ends, the row view is hidden and the
 * owning adapter removes the row at the holder's current position.
 */
package cylerel.impact.quotes;

import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeOutListener implements Animation.AnimationListener {
    public final ImpactQuotesPageEditActivity.EditRowAdapter.EditRowHolder holder;
    public final View rowView;

    public SwipeOutListener(ImpactQuotesPageEditActivity.EditRowAdapter.EditRowHolder holder, View rowView) {
        this.holder = holder;
        this.rowView = rowView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int position = holder.getAdapterPosition();

        // No position means the holder is no longer bound to a row, so nothing is removed.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Hidden so the slid-out view does not reappear before removal; bindRow makes it visible
        // again on reuse.
        rowView.setVisibility(View.INVISIBLE);
        holder.ownerAdapter().removeRow(position, holder);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
