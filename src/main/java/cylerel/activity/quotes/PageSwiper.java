package cylerel.activity.quotes;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.ui.AnimationListenerAdapter;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import quotes.ChainRequest;
import quotes.QuotesAdapterBase;
import quotes.QuotesCallbacks;
import quotes.QuotesPage;
import resources.AnimationResIds;

/**
 * The pages of a quotes screen in a ViewFlipper: one table (adapter + page holder made by the
 * fragment) per page of the fragment's page tracker, the tracker's current page shown.
 */
public class PageSwiper {

    private final QuotesDataProvider m_provider;
    private final QuotesCallbacks m_callbacks;
    private final ViewFlipper m_flipper;
    private final List<PageControlHolder> m_holders = new ArrayList<>();
    /** Only the current page gets a table; the others are built when they are shown. */
    private final boolean m_onlyCurrentPage;
    private boolean m_animationRunning;
    private boolean m_horizontalScroll;
    /** All pages' tables are built at once (unless a screen has too many rows for it). */
    public static volatile boolean preload = true;

    public <H extends QuotesDataProvider & QuotesCallbacks> PageSwiper(H host, ViewFlipper flipper) {
        this(host, flipper, false);
    }

    public <H extends QuotesDataProvider & QuotesCallbacks> PageSwiper(H host, ViewFlipper flipper, boolean onlyCurrentPage) {
        m_provider = host;
        m_callbacks = host;
        m_flipper = flipper;
        m_onlyCurrentPage = onlyCurrentPage;
        refreshPages();
    }

    public static boolean isPreloadEnabled() {
        return preload;
    }

    /** Builds the tables of all pages again (the pages or their rows changed) and shows the current one. */
    public void refreshPages() {
        for (PageControlHolder old : m_holders) {
            if (old != null) {
                old.release();
            }
        }
        m_holders.clear();
        if (m_flipper != null) {
            m_flipper.removeAllViews();
        }
        ChainRequest tracker = m_provider.pageTracker();
        if (tracker == null) {
            return;
        }
        List<QuotesPage> pages = tracker.pages();
        for (int i = 0; i < pages.size(); i++) {
            QuotesPage page = pages.get(i);
            if (m_onlyCurrentPage && i != tracker.currentIndex()) {
                m_holders.add(null);
                continue;
            }
            PageControlHolder holder = m_callbacks.createPageViewHolder(m_callbacks.createQuotesAdapter(page, true));
            m_holders.add(holder);
            if (m_flipper != null && holder.view() != null) {
                m_flipper.addView(holder.view());
            }
        }
        showPage(tracker.currentIndex());
    }

    /** Shows the page the key names (resolved by the fragment) and makes it the tracker's current page. */
    public void gotoPage(PageKey key) {
        int index = m_provider.resolveIndex(key);
        if (index < 0 || index >= m_holders.size()) {
            return;
        }
        m_provider.pageTracker().setCurrentIndex(index);
        showPage(index);
    }

    private void showPage(int index) {
        PageControlHolder holder = index >= 0 && index < m_holders.size() ? m_holders.get(index) : null;
        int child = m_flipper != null && holder != null ? m_flipper.indexOfChild(holder.view()) : -1;
        if (child >= 0) {
            m_flipper.setDisplayedChild(child);
        }
    }

    /** Builds the pages' tables again (see refreshPages). */
    public void createPages() {
        refreshPages();
    }

    /** The pages changed: their tables are built again. */
    public void refreshView() {
        refreshPages();
    }

    /** The screen resumed: the current page's table is active again. */
    public void resume() {
        PageControlHolder holder = currentPageHolder();
        if (holder != null) {
            holder.activate();
        }
    }

    public boolean hasNextPage() {
        ChainRequest tracker = m_provider.pageTracker();
        return tracker != null && tracker.hasNextPage();
    }

    public boolean hasPreviousPage() {
        ChainRequest tracker = m_provider.pageTracker();
        return tracker != null && tracker.hasPreviousPage();
    }

    /** Swipes to the next page; ignored while a table is scrolled sideways. */
    public void showNext() {
        if (!m_horizontalScroll && hasNextPage()) {
            gotoForward(PageKey.NEXT, null);
        }
    }

    /** Swipes to the previous page; ignored while a table is scrolled sideways. */
    public void showPrevious() {
        if (!m_horizontalScroll && hasPreviousPage()) {
            gotoBackward(PageKey.PREVIOUS, null);
        }
    }

    /** A page's table is (true) or is no longer (false) scrolled sideways. */
    public void onHorizontalScroll(boolean scrolled) {
        m_horizontalScroll = scrolled;
    }

    public boolean isAnimationRunning() {
        return m_animationRunning;
    }

    /** Slides to the page the key names from the right, then runs the callback (may be null). */
    public void gotoForward(PageKey key, Runnable then) {
        changePage(key, then, AnimationResIds.nextIn, AnimationResIds.nextOut);
    }

    /** Slides to the page the key names from the left, then runs the callback (may be null). */
    public void gotoBackward(PageKey key, Runnable then) {
        changePage(key, then, AnimationResIds.prevIn, AnimationResIds.prevOut);
    }

    public void gotoWithoutAnimation(PageKey key, Runnable then) {
        changePage(key, then, 0, 0);
    }

    /**
     * onBeforeChange, then the page's table is shown (animated when the animations are given and
     * the page has a table), then onAfterChange (which makes it the tracker's current page) and the
     * callback. A change asked for during an animation is ignored.
     */
    private void changePage(PageKey key, Runnable then, int inAnim, int outAnim) {
        ChainRequest tracker = m_provider.pageTracker();
        int index = m_provider.resolveIndex(key);
        if (m_animationRunning || tracker == null || index < 0 || index >= tracker.pages().size()) {
            return;
        }
        onBeforeChange(key);
        PageControlHolder holder = index < m_holders.size() ? m_holders.get(index) : null;
        View target = holder != null ? holder.view() : null;
        int child = m_flipper != null && target != null ? m_flipper.indexOfChild(target) : -1;
        if (child < 0 || inAnim == 0 || child == m_flipper.getDisplayedChild()) {
            if (m_flipper != null) {
                m_flipper.setInAnimation(null);
                m_flipper.setOutAnimation(null);
                if (child >= 0) {
                    m_flipper.setDisplayedChild(child);
                }
            }
            finishChange(key, target, then);
            return;
        }
        Animation in = AnimationUtils.loadAnimation(m_flipper.getContext(), inAnim);
        Animation out = AnimationUtils.loadAnimation(m_flipper.getContext(), outAnim);
        // The change finishes once, at the animation's end or, should the animation not run
        // (the flipper not drawn), 20 ms after its duration.
        final boolean[] finished = new boolean[1];
        final Runnable finish = () -> {
            if (!finished[0]) {
                finished[0] = true;
                m_animationRunning = false;
                finishChange(key, target, then);
            }
        };
        in.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                onAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish.run();
            }
        });
        m_animationRunning = true;
        m_flipper.setInAnimation(in);
        m_flipper.setOutAnimation(out);
        m_flipper.setDisplayedChild(child);
        m_flipper.postDelayed(finish, Math.max(in.getDuration(), out.getDuration()) + 20);
    }

    private void finishChange(PageKey key, View target, Runnable then) {
        if (target != null) {
            onPageScrolled(target);
        }
        onAfterChange(key);
        if (then != null) {
            then.run();
        }
    }

    /** Before another page is shown (the tracker's current page is still the old one). */
    public void onBeforeChange(PageKey key) {
    }

    /** The page is shown: it becomes the tracker's current page (a key relative to the old one). */
    public void onAfterChange(PageKey key) {
        m_provider.pageTracker().setCurrentIndex(m_provider.resolveIndex(key));
    }

    /** A page-change animation started. */
    public void onAnimationStarted() {
    }

    /** The page's view is in place. */
    public void onPageScrolled(View view) {
    }

    /** The pages that have a table. */
    public List<PageControlHolder> pageHolders() {
        List<PageControlHolder> holders = new ArrayList<>(m_holders.size());
        for (PageControlHolder holder : m_holders) {
            if (holder != null) {
                holders.add(holder);
            }
        }
        return holders;
    }

    /** The holder of the tracker's current page, null when there are no pages. */
    public PageControlHolder currentPageHolder() {
        ChainRequest tracker = m_provider.pageTracker();
        int index = tracker != null ? tracker.currentIndex() : -1;
        return index >= 0 && index < m_holders.size() ? m_holders.get(index) : null;
    }

    /** A page in the swiper: its view, its table and the table's adapter. */
    public abstract static class PageControlHolder {
        private final View m_view;
        private final OneWayScrollPaceableRecyclerView m_recyclerView;
        private final QuotesAdapterBase m_adapter;

        protected PageControlHolder(View view, OneWayScrollPaceableRecyclerView recyclerView, QuotesAdapterBase adapter) {
            m_view = view;
            m_recyclerView = recyclerView;
            m_adapter = adapter;
            if (recyclerView != null) {
                // A page list without its own layout manager gets the quotes table's one.
                if (recyclerView.getLayoutManager() == null) {
                    recyclerView.setLayoutManager(new FixedColumnTableLayoutManager(recyclerView.getContext(), 0));
                }
                recyclerView.setAdapter(adapter);
            }
        }

        public View view() {
            return m_view;
        }

        public OneWayScrollPaceableRecyclerView recyclerView() {
            return m_recyclerView;
        }

        public QuotesAdapterBase adapter() {
            return m_adapter;
        }

        /** Marks the rows on screen (and around them) as visible and subscribes their market data. */
        public abstract void updateVisibleRows();

        /** The page is shown again: its list shows its table. */
        public void activate() {
            if (m_recyclerView != null && m_recyclerView.getAdapter() != m_adapter) {
                m_recyclerView.setAdapter(m_adapter);
            }
        }

        /** The page is dropped: its list lets go of its table. */
        public void release() {
            if (m_recyclerView != null) {
                m_recyclerView.setAdapter(null);
            }
        }
    }

    /** Names a page to go to: by index, or the next / previous one of the current page. */
    public static class PageKey {
        public static final PageKey NEXT = new PageKey(-1);
        public static final PageKey PREVIOUS = new PageKey(-2);

        private final int m_index;

        public PageKey(int index) {
            m_index = index;
        }

        /** The page index; -1 / -2 for NEXT / PREVIOUS (the fragment resolves them). */
        public int index() {
            return m_index;
        }
    }
}
