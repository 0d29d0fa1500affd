package cylerel.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import cylerel.shared.ui.table.ScrollControlListView;

/**
 * Helper object to save restore viewport state.
 */
public class ViewportStateSaver
{
    /**
     * Only a ScrollControlListView or a ScrollView is handled. For any other view, saving and
     * restoring do nothing.
     */
    public final View view;

    /**
     * Constructor with specifying view which state to save and restore
     * @param view view whose state is to save and restore
     */
    public ViewportStateSaver(View view)
    {
        this.view = view;
    }

    /**
     * Restore viewport state for the given view
     * @param savedInstanceState saved bundle with state
     */
    public void restoreViewport(Bundle savedInstanceState)
    {
        if (savedInstanceState == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int position = savedInstanceState.getInt("viewport_position");
            // getInt returns 0 for a missing key, so position 0 is treated as nothing to restore.
            if (position != 0) {
                ((ScrollControlListView) this.view).restorePosition(position);
            }
        } else if (view instanceof ScrollView) {
            // This local shadows the field, as a ScrollView.
            ScrollView view = (ScrollView) this.view;
            final int x = savedInstanceState.getInt("viewport_position_x");
            final int y = savedInstanceState.getInt("viewport_position_y");
            // (0, 0) counts as absent state for the same reason, so no scroll happens.
            if (x != 0 || y != 0) {
                view.scrollTo(x, y);
            }
        }
    }

    /**
     * Save state into given intent
     * @param intent Intent to save state into
     */
    public void saveViewportToIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int position = getViewportPosition();
            // The keys match saveViewportToBundle, so the intent's extras bundle can be passed to
            // restoreViewport.
            intent.putExtra("viewport_position", position);
        } else if(view instanceof ScrollView) {
            ScrollView view = (ScrollView) this.view;
            final int x = view.getScrollX();
            final int y = view.getScrollY();
            intent.putExtra("viewport_position_x", x);
            intent.putExtra("viewport_position_y", y);
        }
    }

    /**
     * Save state in the given bundle
     * @param outState Bundle to save state in
     */
    public void saveViewportToBundle(Bundle outState) {
        if (outState == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int position = getViewportPosition();
            outState.putInt("viewport_position", position);
        } else if(view instanceof ScrollView) {
            ScrollView view = (ScrollView) this.view;
            final int x = view.getScrollX();
            final int y = view.getScrollY();
            outState.putInt("viewport_position_x", x);
            outState.putInt("viewport_position_y", y);
        }
    }

    public int getViewportPosition() {
        // Casts unconditionally: calling this for a view that is not a ScrollControlListView
        // throws ClassCastException.
        final ScrollControlListView view = (ScrollControlListView) this.view;
        Integer top = view.getTopPosition();
        // Prefers the view's top position and falls back to the first visible position when it is
        // null.
        if (top != null) {
            return top;
        } else {
            return view.getFirstVisiblePosition();
        }
    }
}
