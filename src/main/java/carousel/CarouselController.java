/*
 * The advance loop runs on one main-looper Handler that posts one Runnable. schedule() drops any
 * pending post before adding a new one, so at most one advance waits at a time. Attaching to the
 * window starts the wait, detaching cancels it, and a drag starts it over. The constructor
 * restores the saved page against the adapter's item count, so the adapter must be set before the
 * controller is built for that restore to take effect.
 */
package carousel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns the welcome carousel to the next page every PAGE_MILLIS (after the last page it starts
 * over) while the carousel is on screen; a drag restarts the wait. The current page survives
 * recreation through saveState / restoreState.
 */
public class CarouselController {
    public static final long PAGE_MILLIS = 5000L;
    public static final String STATE_PAGE = "carousel.controller.page";

    public final ViewPager2 pager;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Each run moves one page and then re-posts itself. With three pages, page 2 goes to (2+1)%3 =
     * 0. With zero or one page it only keeps waiting.
     */
    private final Runnable m_advance = new Runnable() {
        @Override
        public void run() {
            int count = itemCount();
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            schedule();
        }
    };

    public CarouselController(View root, ViewPager2 pager, Bundle savedInstanceState) {
        this.pager = pager;
        restoreState(savedInstanceState);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag starts the full wait again, so the page does not flip right after the
                // user moves it.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    schedule();
                }
            }
        });
        pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                schedule();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                m_handler.removeCallbacks(m_advance);
            }
        });
        // A pager already attached gets no attach callback, so its wait starts here.
        if (pager.isAttachedToWindow()) {
            schedule();
        }
    }

    private int itemCount() {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private void schedule() {
        // Removing the pending post first means repeated calls delay the next turn rather than
        // stacking several.
        m_handler.removeCallbacks(m_advance);
        m_handler.postDelayed(m_advance, PAGE_MILLIS);
    }

    public void saveState(Bundle outState) {
        outState.putInt(STATE_PAGE, pager.getCurrentItem());
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAGE)) {
            int page = savedInstanceState.getInt(STATE_PAGE);
            // A saved page outside the current range, for example with fewer pages now, is
            // ignored.
            if (page >= 0 && page < itemCount()) {
                pager.setCurrentItem(page, false);
            }
        }
    }
}
