package cylerel.activity.orders;

import android.content.Context;
import android.util.AttributeSet;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The order ticket's sliding pane (the price-select chart slides over the ticket), as its layout
 * names it; it draws no background of its own until the screen sets one.
 */
public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
