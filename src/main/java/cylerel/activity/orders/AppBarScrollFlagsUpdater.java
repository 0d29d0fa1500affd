package cylerel.activity.orders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.LogUtils;

/*
 * Adds the AppBar scroll flag when the ScrollView content doesn't fit into the screen
 * and removes it when the content fits.
 */
public class AppBarScrollFlagsUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * target's layout params are cast to AppBarLayout.LayoutParams, so target must be a direct
     * AppBarLayout child. The container's first child is the measured content.
     */
    public final View target;
    public final ViewGroup container;

    public Runnable pendingAction;

    public AppBarScrollFlagsUpdater(View target, ViewGroup container) {
        this.target = target;
        this.container = container;
    }

    @Override
    public void onGlobalLayout() {
        View child = container.getChildAt(0);

        if (child != null) {
            // Padding is counted with the content. Example: a 900 px child with 16 px top and
            // bottom padding gives 932.
            int childHeight = child.getHeight() + container.getPaddingTop() + container.getPaddingBottom();
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) target.getLayoutParams();
            // the scroll flag is set
            if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                // Two cases:
                // 1). SCROLL_FLAG_EXIT_UNTIL_COLLAPSED is set - the AppBar keeps its minimum height when scrolled
                // 2). SCROLL_FLAG_EXIT_UNTIL_COLLAPSED is not set - the AppBar scrolls away completely
                if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    // if ScrollView content height is less or equal to the container height minus the collapsible part of the AppBar
                    // then there will be no content that required to scroll
                    if (childHeight <= container.getHeight() - target.getHeight() + target.getMinimumHeight()) {
                        // content will fit the screen. Remove scroll flag
                        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        // target tells about size changes to the parents and this will lead to the new measurement and relayout
                        target.requestLayout();
                    }
                }
                else {
                    // if ScrollView content height is less or equal to the container height minus the AppBar height
                    // then there will be no content that required to scroll
                    if (childHeight <= container.getHeight() - target.getHeight()) {
                        // content will fit the screen. Remove scroll flag
                        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        // target tells about size changes to the parents and this will lead to the new measurement and relayout
                        target.requestLayout();
                    }
                }
            }
            else {
                // Scroll flag is not set.
                // If ScrollView content height is higher than ScrollView height then the content will
                // be cropped. We need the vertical scrolling in this case and set scroll flag for AppBar
                if (childHeight > container.getHeight()) {
                    // Adding compares with the full container height, removing with the height
                    // minus the app bar. Between the two the flag is kept. Example: container
                    // 1000, app bar 200, content 900: the flag is not added (900 ≤ 1000), and if
                    // already set it is kept (900 > 800).
                    layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    // target tells about size changes to the parents and this will lead to the new measurement and relayout
                    target.requestLayout();
                }
            }
        }
        else {
            // The flags are left unchanged, but the pending action below still runs.
            LogUtils.logWarning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }

        // Runs once after the next layout pass, whether or not the flags changed, then is cleared.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
