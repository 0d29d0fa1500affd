/*
 * Keeps the dot row in the activity's R.id.indicator group in step with a pager. update reuses the
 * existing dot views, adding or removing only the difference, and gives every dot a fresh oval
 * background. Both methods look the container up again on each call and do nothing when it is
 * missing or is not a ViewGroup.
 */
package cylerel.shared.ui.component;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cylerel.app.R;

/**
 * Dots under a page swiper (view R.id.indicator of the activity): one per page, the current
 * one highlighted. Shows at most maxDots dots.
 */
public class PageIndicator {
    public static final int ON = 0xFFFFFFFF;
    public static final int OFF = 0x80FFFFFF;

    private final Activity m_activity;
    private final int m_maxDots;

    public PageIndicator(Activity activity, int maxDots) {
        m_activity = activity;
        // Values below 1 become 1.
        m_maxDots = Math.max(1, maxDots);
    }

    private ViewGroup container() {
        View v = m_activity.findViewById(R.id.indicator);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /**
     * Removes the dots.
     */
    public void reset() {
        ViewGroup c = container();
        if (c != null) {
            c.removeAllViews();
        }
    }

    /**
     * Shows count dots (at most maxDots) with the current page's dot on.
     */
    public void update(int current, int count) {
        ViewGroup c = container();
        if (c == null) {
            return;
        }
        int dots = Math.min(count, m_maxDots);
        // Each dot is 8dp square, with half a dot of margin on either side.
        int size = (int) (8 * m_activity.getResources().getDisplayMetrics().density);
        // Trims the extra dots from the end. A zero or negative count removes all of them.
        while (c.getChildCount() > dots) {
            c.removeViewAt(c.getChildCount() - 1);
        }
        while (c.getChildCount() < dots) {
            View dot = new View(m_activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            c.addView(dot, lp);
        }
        // A page past the last dot lights the last one: current 7 with 5 dots lights dot 4. A
        // negative current, or no dots at all, lights none.
        int on = dots == 0 ? -1 : Math.min(current, dots - 1);
        for (int i = 0; i < dots; i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == on ? ON : OFF);
            c.getChildAt(i).setBackground(d);
        }
    }
}
