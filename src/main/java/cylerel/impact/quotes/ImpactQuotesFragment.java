/*
 * Shows a watchlist's pages by pairing its subscription's page tracker (ChainRequest) with a
 * PageSwiper, which gets one PageHolder and one QuotesAdapter per page from createPageViewHolder
 * and createQuotesAdapter. The subscription owns the pages and the current index, and the fragment
 * reads both through pageTracker each time instead of keeping a copy. The swiper, the toolbar item
 * and the views live only from view creation (swiper: first resume) to onDestroyViewGuarded, so
 * every method that touches them checks for null first. refreshIfNeeded clears the subscription's
 * change flags before rebuilding, so one change leads to one rebuild.
 */
package cylerel.impact.quotes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import cylerel.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import cylerel.activity.quotes.BaseQuotesFragment;
import cylerel.activity.quotes.PageSwiper;
import cylerel.activity.quotes.QuotesData;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.ListItemDecoration;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.util.ViewUtils;

import control.Record;

import expander.ExpanderData;

import app.broker.AppServices;

import quotes.ChainRequest;
import quotes.QuotesAdapterBase;
import quotes.QuotesPage;
import quotes.QuotesRow;

import utils.LogUtils;
import utils.QuotesAdapter;

/**
 * The Impact quotes screen: the pages of its subscription's page tracker in a flipper (layoutId()
 * holds R.id.swiper and the R.id.loading sign), one table per page, the tracker's current page
 * shown. The swiper is made on the first resume; rows of the shown page are subscribed by
 * BaseQuotesFragment. Taps on a contract row open its details; the add row opens the contract
 * search. As the Impact watchlist it offers "Edit" (the page editor) in the toolbar.
 */
public class ImpactQuotesFragment<T extends QuotesData> extends BaseQuotesFragment<T> {

    /**
     * Null from view teardown until the next resume; onResumeGuarded then builds a new swiper on
     * the new flipper.
     */
    private PageSwiper m_pageSwiper;
    private View m_loading;
    private View m_swiperView;
    /**
     * Marks that "Edit" was already added; cleared with the view, so a recreated view adds it
     * again.
     */
    private MenuItem m_configureItem;

    public int layoutId() {
        return R.layout.impact_quotes;
    }

    /** True: the subscription is the screen's own (kept under the host screen), not per container. */
    public boolean createSpecificSubscriptionKey() {
        // Read by createSubscriptionKey: true makes the key from this class's name under the
        // host's key instead of the base key.
        return true;
    }

    /** Extra scroll listener of the page tables (the same instance each call), null for none. */
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        return null;
    }

    /** Puts "Edit" (the page editor) into the host's toolbar, once. */
    public void addConfigureToToolbar() {
        BaseActivity activity = getBaseActivity();
        TwsToolbar toolbar = activity != null ? activity.getTwsToolbar() : null;
        // Without a host toolbar nothing is added and the field stays null, so a later call can
        // still add the item.
        if (toolbar == null || m_configureItem != null) {
            return;
        }
        m_configureItem = toolbar.getMenu().add(R.string.EDIT);
        m_configureItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        m_configureItem.setOnMenuItemClickListener(item -> {
            BaseActivity host = getBaseActivity();
            // The editor opens only while a page table is shown, i.e. the swiper has a current
            // holder with an adapter.
            if (host != null && getCurrentAdapter() != null) {
                openEditPage(host);
            }
            // The click counts as handled even when the editor did not open.
            return true;
        });
    }

    /**
     * The subscription loads pages for layoutType(), the same value the adapters are built with.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // A subclass with a narrower T makes its own subscription.
        return (T) new QuotesSubscription(key, layoutType());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        if (createSpecificSubscriptionKey()) {
            BaseActivity activity = getBaseActivity();
            BaseSubscription.SubscriptionKey parentKey = activity != null ? activity.createSubscriptionKey() : null;
            // The key joins this class's name with the host activity's key; with no host the
            // parent part is null.
            return new BaseSubscription.SubscriptionKey(getClass().getName(), parentKey);
        }
        return super.createSubscriptionKey();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        // Both views are kept for showProgressBar and hideProgressBar, which swap their
        // visibility.
        m_loading = view.findViewById(R.id.loading);
        // onResumeGuarded casts this view to ViewFlipper, so layoutId() must put a ViewFlipper at
        // R.id.swiper.
        m_swiperView = view.findViewById(R.id.swiper);
        return view;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        addConfigureToToolbar();
    }

    @Override
    public void onDestroyViewGuarded() {
        m_pageSwiper = null;
        m_configureItem = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onResumeGuarded() {
        if (m_pageSwiper == null) {
            // Built only when missing, so a resume after a pause keeps the existing pages; it is
            // made before the base resume runs.
            m_pageSwiper = new PageSwiper(this, (ViewFlipper) m_swiperView);
        }
        super.onResumeGuarded();
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public void addRowClicked() {
        ChainRequest tracker = pageTracker();
        QuotesPage page = tracker != null ? tracker.currentPage() : null;
        // Adding works only on an editable page; a tap on the add row of any other page does
        // nothing.
        if (page != null && page.isEditable()) {
            onAddQuote();
        }
    }

    @Override
    public void contractRowClicked(QuotesRow row, QuotesAdapter adapter, int index) {
        Record record = row != null ? row.quoteRecord() : null;
        // A row without a record is logged and ignored instead of opening details.
        if (record == null) {
            LogUtils.logError("ImpactQuotesFragment.contractRowClicked: record is not set into the Row.");
            return;
        }
        openContractDetails(adapter, row, includeAllContractsInQd());
    }

    @Override
    public PageSwiper.PageControlHolder createPageViewHolder(QuotesAdapterBase quotesAdapter) {
        // Inflated without a parent, so the page is built detached and PageHolder sets up its
        // table.
        View pageView = getLayoutInflater().inflate(R.layout.impact_quote_page, null, false);
        OneWayScrollPaceableRecyclerView recyclerView = pageView.findViewById(R.id.quotes_list);
        return new PageHolder(pageView, recyclerView, quotesAdapter);
    }

    @Override
    public QuotesAdapterBase createQuotesAdapter(QuotesPage page, boolean useCache) {
        // Rows, placeholder rows and header use the Impact layouts; the adapter shares the
        // subscription and the layout type with the rest of the screen.
        return new QuotesAdapter(this, page, false, m_tableRowListener, quotesSubscription(),
                R.layout.predefined_quote_row, R.layout.predefined_quote_row_fake, R.layout.impact_table_header_row, layoutType()) {
        };
    }

    @Override
    public int currentPageIndex() {
        ChainRequest tracker = pageTracker();
        // Falls back to page 0 when there is no subscription or tracker yet.
        return tracker != null ? tracker.currentIndex() : 0;
    }

    @Override
    public PageSwiper.PageControlHolder getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.currentPageHolder() : null;
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        PageSwiper.PageControlHolder holder = getCurrPageControlHolder();
        // The cast expects the holder's adapter to come from createQuotesAdapter, which always
        // returns a QuotesAdapter.
        return holder != null ? (QuotesAdapter) holder.adapter() : null;
    }

    @Override
    public String getTitle() {
        ChainRequest tracker = pageTracker();
        QuotesPage page = tracker != null ? tracker.currentPage() : null;
        // Empty title while no page is current.
        return page != null ? tracker.getPageTitle(page) : "";
    }

    @Override
    public void showProgressBar() {
        // Loading sign and swiper always take opposite visibility; the null checks cover calls
        // made before the view exists.
        if (m_loading != null) {
            m_loading.setVisibility(View.VISIBLE);
        }
        if (m_swiperView != null) {
            m_swiperView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        if (m_loading != null) {
            m_loading.setVisibility(View.GONE);
        }
        if (m_swiperView != null) {
            m_swiperView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String layoutType() {
        Bundle args = getArguments();
        String layout = args != null ? args.getString("cylerel.layout_id") : null;
        // Arguments may pick the layout under "cylerel.layout_id"; with no arguments or no such
        // key the layout is "IMPACT_WATCHLIST".
        return layout != null ? layout : "IMPACT_WATCHLIST";
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderData data) {
        // the rows show the new data of their records
        QuotesAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            // Redraws the shown page's rows only; other pages are not notified here.
            adapter.notifyChange();
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        // Pending page changes are applied and the loading sign removed before the library screen
        // takes over.
        hideProgressBar();
        refreshIfNeeded(false);
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            // When this fragment's activity cannot be used, the app's top activity starts the
            // library screen instead.
            activity = AppServices.getTopActivity();
        }
        if (activity != null) {
            activity.startActivity(WatchlistLibraryWebAppActivity.createIntent(activity,
                    WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION, libraryTab));
        } else {
            LogUtils.logInfo("ImpactQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    @Override
    public PageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public ChainRequest pageTracker() {
        T subscription = quotesSubscription();
        return subscription != null ? subscription.pageTracker() : null;
    }

    /** Rebuilds the page tables when the subscription's pages changed (or a refresh was asked for). */
    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
        T subscription = quotesSubscription();
        if (subscription == null || m_pageSwiper == null) {
            return;
        }
        // Only a QuotesSubscription carries the tracker-updated flag; any other T is rebuilt only
        // when isRefreshRequired is set.
        boolean trackerUpdated = subscription instanceof QuotesSubscription && ((QuotesSubscription) subscription).isPageTrackerUpdated();
        if (subscription.isRefreshRequired() || trackerUpdated) {
            // Both flags are cleared before rebuilding, so the next call skips the rebuild unless
            // something changed again.
            subscription.setRefreshRequired(false);
            if (trackerUpdated) {
                ((QuotesSubscription) subscription).setPageTrackerUpdated(false);
            }
            m_pageSwiper.refreshPages();
            // The caller's choice is passed on after the rebuild; when nothing changed it is not
            // applied.
            ignoreInitialTabIndex(ignoreInitialTabIndex);
        }
    }

    @Override
    public int resolveIndex(PageSwiper.PageKey pageKey) {
        if (pageKey == PageSwiper.PageKey.NEXT) {
            // Relative keys count from the tracker's index: at page 2, NEXT gives 3 and PREVIOUS
            // gives 1; other keys give their own index.
            return currentPageIndex() + 1;
        }
        if (pageKey == PageSwiper.PageKey.PREVIOUS) {
            return currentPageIndex() - 1;
        }
        return pageKey.index();
    }

    /** The shown page's table is bound to its adapter again (after the view was rebuilt). */
    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageControlHolder holder = getCurrPageControlHolder();
        // The adapter is set only when the table lost it, so a table that still holds it is not
        // bound again.
        if (holder != null && holder.recyclerView() != null && holder.recyclerView().getAdapter() != holder.adapter()) {
            holder.recyclerView().setAdapter(holder.adapter());
        }
    }

    /** A page's table: rows tap through to the fragment, the visible rows are tracked for subscribing. */
    public class PageHolder extends PageSwiper.PageControlHolder {
        /**
         * Each page table has its own listener; updateVisibleRows asks it which rows are visible.
         */
        private final VisibleRowsScrollListener m_scrollListener = new VisibleRowsScrollListener();

        public PageHolder(View view, OneWayScrollPaceableRecyclerView recyclerView, QuotesAdapterBase adapter) {
            super(view, recyclerView, adapter);
            recyclerView.setLayoutManager(new FixedColumnTableLayoutManager(view.getContext(), 0));
            recyclerView.addItemDecoration(new ListItemDecoration(view.getContext()));
            // Page tables scroll only vertically.
            recyclerView.allowHorizontalScroll(false);
            recyclerView.setOnRowClickListener(m_listItemClick);
            recyclerView.addOnScrollListener(m_scrollListener);
            // The optional listener is added after the holder's own; with the default null only
            // the row tracking listener is attached.
            RecyclerView.OnScrollListener extra = quotePageScrollListener();
            if (extra != null) {
                recyclerView.addOnScrollListener(extra);
            }
            ViewUtils.configureTable(recyclerView);
        }

        @Override
        public void updateVisibleRows() {
            // Lets the swiper update the visible rows on demand, for example after a page switch,
            // without waiting for a scroll.
            m_scrollListener.updateVisibleRows(recyclerView(), true);
        }
    }
}
