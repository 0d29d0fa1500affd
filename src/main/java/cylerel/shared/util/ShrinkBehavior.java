/*
 * Scrolling-view behavior that also shrinks its child to make room for a bottom sheet. Besides the
 * base dependencies, it depends on any sibling whose behavior is a BottomSheetBehavior. On measure
 * and on dependency change it finds the app bar and sheet among the child's dependencies and keeps
 * them in fields for that one call only. It clears them before returning. The child's height is
 * the available space minus the app bar, unless it has scrolled, and minus the sheet: its full
 * height when expanded, otherwise its peek height.
 */
package cylerel.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * All four fields are filled by locateDependencies and reset by clearDependencies within each
     * callback; they are null between calls.
     */
    private AppBarLayout m_appBarLayout;
    private AppBarLayout.Behavior m_appBarBehavior;
    private View m_bottomSheet;
    private BottomSheetBehavior m_bottomSheetBehavior;

    public ShrinkBehavior(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior) {
            return true;
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Fixed pixel heights skip the shrink logic entirely.
        int h = child.getLayoutParams().height;
        if (h != ViewGroup.LayoutParams.MATCH_PARENT && h != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return super.onDependentViewChanged(parent, child, dependency);
        }
        locateDependencies(parent.getDependencies(child));
        // Without a bottom sheet among the dependencies, no height is computed and base handling
        // runs.
        if (m_bottomSheetBehavior != null) {
            int newChildHeight = calculateHeight(parent.getHeight());
            if (h == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Example: parent 2000, app bar 200 and unscrolled, sheet collapsed with peek 300
                // gives 1500; a child now 1600 tall gets a layout request.
                if (newChildHeight != child.getHeight()) {
                    child.requestLayout();
                    clearDependencies();
                    // Reports no change here; the requested layout pass resizes the child through
                    // onMeasureChild.
                    return false;
                }
            } else {
                // Reached only for WRAP_CONTENT when a bottom sheet is present.
                throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");
            }
        }
        clearDependencies();
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Proceeds only when the base behavior measured the child; a false return leaves
        // CoordinatorLayout to measure it normally.
        if( super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed) ) {
            locateDependencies(parent.getDependencies(child));
            // Until both views have been laid out, the base measurement stands.
            if (m_appBarLayout != null && m_bottomSheet != null && m_appBarLayout.isLaidOut() && m_bottomSheet.isLaidOut()) {
                int height = child.getMeasuredHeight();
                if (m_appBarBehavior.getTopAndBottomOffset() == 0) { // app bar not scrolled: leave room for its scroll range
                    height = height - m_appBarLayout.getTotalScrollRange();
                }
                if (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) { // expanded sheet takes its full measured height
                    height = height - m_bottomSheet.getMeasuredHeight();
                } else { // otherwise only the peek height is taken
                    height = height - m_bottomSheetBehavior.getPeekHeight();
                }
                // Example: measured 1800, unscrolled scroll range 200, peek 300 gives 1300,
                // applied EXACTLY for MATCH_PARENT and AT_MOST otherwise.
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(height, (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST), heightUsed);
            }
            clearDependencies();
            return true;
        }
        return false;
    }

    /**
     * Requires the app bar and sheet fields to be set by locateDependencies first.
     */
    private int calculateHeight(int parentHeight) {
        int height = parentHeight - m_appBarLayout.getHeight(); // subtract the app bar height
        if (m_appBarBehavior.getTopAndBottomOffset() != 0) {
            height = height + m_appBarLayout.getTotalScrollRange(); // app bar scrolled: add back its scroll range
        }
        if (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) { // expanded sheet takes its full height
            height = height - m_bottomSheet.getHeight();
        } else {
            height = height - m_bottomSheetBehavior.getPeekHeight(); // otherwise only the peek height is taken
        }
        return height;
    }

    /**
     * Keeps the first app-bar and first bottom-sheet dependency, and stops early once both are
     * found; fields already set are not replaced.
     */
    private void locateDependencies(List<View> dependencies) {
        for (int i = 0, size = dependencies.size(); i < size; i++) {
            final View v = dependencies.get(i);
            final View dependency = dependencies.get(i);
            final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
            if ( m_appBarBehavior == null && (behavior instanceof AppBarLayout.Behavior) ) {
                m_appBarBehavior = (AppBarLayout.Behavior) behavior;
                m_appBarLayout = (AppBarLayout) v;
                if (m_bottomSheetBehavior != null)
                    break; //we got all we need so break the loop
            } else if ( m_bottomSheetBehavior == null &&  (behavior instanceof BottomSheetBehavior)) {
                m_bottomSheetBehavior = (BottomSheetBehavior) behavior;
                m_bottomSheet = v;
                if (m_appBarBehavior != null)
                    break; //we got all we need so break the loop
            }
        }

    }

    /**
     * Clearing forces the next callback to find the views again from the current dependency list.
     */
    private void clearDependencies() {
        m_appBarLayout = null;
        m_appBarBehavior = null;
        m_bottomSheet = null;
        m_bottomSheetBehavior = null;
    }
}
