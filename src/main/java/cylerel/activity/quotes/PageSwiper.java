package cylerel.activity.quotes;

import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import quotes.ChainRequest;
import quotes.QuotesAdapterBase;
import quotes.QuotesCallbacks;
import quotes.QuotesPage;

/**
 * The pages of a quotes screen in a ViewFlipper: one table (adapter + page holder made by the
 * fragment) per page of the fragment's page tracker, the tracker's current page shown.
 */
public class PageSwiper {

    private final QuotesDataProvider m_provider;
    private final QuotesCallbacks m_callbacks;
    private final ViewFlipper m_flipper;
    private final List<PageControlHolder> m_holders = new ArrayList<>();

    public <H extends QuotesDataProvider & QuotesCallbacks> PageSwiper(H host, ViewFlipper flipper) {
        m_provider = host;
        m_callbacks = host;
        m_flipper = flipper;
        refreshPages();
    }

    /** Builds the tables of all pages again (the pages or their rows changed) and shows the current one. */
    public void refreshPages() {
        m_holders.clear();
        if (m_flipper != null) {
            m_flipper.removeAllViews();
        }
        ChainRequest tracker = m_provider.pageTracker();
        if (tracker == null) {
            return;
        }
        for (QuotesPage page : tracker.pages()) {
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
        if (m_flipper != null && index >= 0 && index < m_flipper.getChildCount()) {
            m_flipper.setDisplayedChild(index);
        }
    }

    public List<PageControlHolder> pageHolders() {
        return m_holders;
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
