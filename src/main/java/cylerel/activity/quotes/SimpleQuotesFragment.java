/*
 * Quote list fragment that shows one page of quotes at a time inside a ViewFlipper. The first
 * onResumeGuarded sets up the row listener, builds the inner PageSwiper and requests a
 * first-layout sort, which subscribes the current page. On each page switch, onBeforeChange
 * detaches and stops the old adapter. onAfterChange then stores the new index in the ChainRequest
 * page tracker, loads and attaches the new adapter, and subscribes it while the others are forced
 * off. Page state lives in the subscription's page tracker.
 */
package cylerel.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import conid.ConidKey;

import control.Control;
import control.Record;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.ui.PageFlipper;
import expander.ExpanderData;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.table.ExpandedRowData;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.ListItemDecoration;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.SelectContractIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quotes.ChainRequest;
import quotes.IQuotesAdapter;
import quotes.QuotesAdapterBase;
import quotes.QuotesPage;
import quotes.QuotesRow;

import util.StringUtils;

import app.login.AccountSubscriptionKeys;

import utils.ConidList;
import utils.LogUtils;
import utils.QuotesAdapter;

abstract public class SimpleQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> implements RootContainerActivity.TabFragment {

    public SimpleQuotesFragment() {
        // Construction is logged only in debug mode.
        if (Control.isDebugMode())
            LogUtils.logDebug("SimpleQuotesFragment()");
    }

    /**
     * Null until the first onResumeGuarded creates it; it is not replaced afterwards.
     */
    private PageSwiper m_pageSwiper;

    /**
     * Static access to a given fragment's swiper, used by the inner PageSwiper to reach its host's
     * instance.
     */
    public static SimpleQuotesFragment.PageSwiper pageSwiperOf(SimpleQuotesFragment f) {
        return f.m_pageSwiper;
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public boolean allowGlobalSearch() { return false; }

    @Override
    public boolean allowThreeDotMenu() { return false; }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public PageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public cylerel.activity.quotes.PageSwiper.PageControlHolder createPageViewHolder(QuotesAdapterBase page) {
        // Each page gets its own inflated layout; its quotes_list recycler view and a fresh
        // divider go into a PageViewHolder bound to that page's adapter.
        View pageView = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
        OneWayScrollPaceableRecyclerView rc = (OneWayScrollPaceableRecyclerView) pageView.findViewById(R.id.quotes_list);
        return new PageViewHolder((QuotesAdapter) page, pageView, rc, divider());
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... subArgs) {
        // Unchecked cast: the plain QuotesSubscription built here fits only when T is
        // QuotesSubscription, so a fragment typed with a subclass must override this.
        return (T) new QuotesSubscription(key, layoutType());
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderData data) {
        // nothing to do here
    }

    @Override
    public void addRowClicked() {
        QuotesPage page = pageTracker().getCurrentPage();
        // Opens the add screen for editable pages. An empty page with nothing pending opens it
        // too, so the first contract can be added.
        if (page.isEditable()) {
            onAddQuote();
        }
    }

    @Override
    public void contractRowClicked(QuotesRow row, QuotesAdapter adapter, int position) {
        Record record = row.getRecord();
        // A row without a record cannot open details, so the click is logged and dropped.
        if (record == null) {
            LogUtils.logError("SimpleQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        // Opening is handed to the subscription's checkAndRun as a lambda, so the details screen
        // opens only if and when that call runs it.
        getSubscription().checkAndRun(getActivity(), record, () -> openContractDetails(adapter, row, includeAllContractsInQd()));
    }

    @Override
    public abstract QuotesAdapterBase createQuotesAdapter(QuotesPage page, boolean extendedColData);

    /**
     * Returning false makes createSubscriptionKey fall back to the base key.
     */
    public boolean createSpecificSubscriptionKey() { return true; }

    @Override
    public final BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The key combines this class's name with the hosting BaseActivity's own key as parent; a
        // host that is not a BaseActivity gives a null parent. The method is final, so subclasses
        // change it only through createSpecificSubscriptionKey.
        if (createSpecificSubscriptionKey()) {
            FragmentActivity activity = getActivity();
            BaseSubscription.SubscriptionKey parentKey = null;
            if (activity instanceof BaseActivity) {
                parentKey = ((BaseActivity)activity).createSubscriptionKey();
            }
            return new BaseSubscription.SubscriptionKey(getClass().getName(), parentKey);
        } else {
            return super.createSubscriptionKey();
        }
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getPageIndex();
    }

    public ListItemDecoration divider() { return new ListItemDecoration(getContext()); }

    @Override
    public void doPageSortOnFirstLayout() {
        // Before the first resume there is no swiper, so the request is ignored.
        if (m_pageSwiper != null) {
            m_pageSwiper.sortCurrentPage();
        }
    }

    @Override
    public cylerel.activity.quotes.PageSwiper.PageControlHolder getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.currentPageHolder() : null;
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        if (m_pageSwiper == null)
            return null;
        cylerel.activity.quotes.PageSwiper.PageControlHolder h = getCurrPageControlHolder();
        return h != null ? (QuotesAdapter) h.adapter() : null;
    }

    @Override
    public IQuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public abstract void hideProgressBar();

    public boolean isNavigationRoot() {
        // Root only when attached to a BaseActivity that was opened in root; navigationType uses
        // this to pick the menu icon over back.
        return getBaseActivity() != null && getBaseActivity().openInRoot();
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return isNavigationRoot() ? TwsToolbar.getMenuDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public void onActivityResultGuarded(int reqCode, int resultCode, Intent extras) {
        // Results are stored through setActivityResult rather than handled here.
        setActivityResult(reqCode, resultCode, extras);
    }

    /**
     * Reorders the current page's conids to follow symbols, matched on the conid string. Each
     * entry with a conid is removed, then reinserted at its index in symbols, or left out if
     * absent; entries without a conid keep their place. Example: conids A,B,C with symbols C,A. A
     * moves to index 1, giving B,A,C. B is absent, leaving A,C. C goes to index 0, giving C,A. The
     * pages and rows are then refreshed.
     */
    @Override
    public void onPageContentChanged(String[] symbols) {
        ConidList conids = getCurrentAdapter().page().getConids();
        // A copy is iterated because the loop removes from and inserts into the live list.
        List<ConidKey> oldIds = new ArrayList<>(conids);
        List<String> newConids = Arrays.asList(symbols);

        for (ConidKey rec : oldIds) {
            String oldId = rec.getConid();
            if (StringUtils.hasText(oldId)) {
                conids.remove(rec);
            }
            int newIndex = StringUtils.hasText(oldId) ? newConids.indexOf(oldId) : -1;
            if (newIndex >= 0) {
                conids.add(newIndex, rec);
            }
        }

        pageTracker().refreshPages();
        getCurrentAdapter().refreshRows();
    }

    @Override
    public void onResumeGuarded() {
        // Setup runs only once, detected by the swiper not existing yet.
        boolean needsInit = m_pageSwiper == null;
        if (needsInit) {
            // An existing listener on the subscription is reused and attached to this fragment;
            // otherwise a new EditModeListener is created and stored on the subscription.
            if (!quotesSubscription().hasRowListener()) {
                m_tableRowListener = new EditModeListener(this);
                quotesSubscription().setRowListener(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().rowListener();
                m_tableRowListener.attach(this);
            }
            m_pageSwiper = new PageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper));
        }

        // Reattaches the current adapter before the base resume runs.
        restoreCurrentPage();
        super.onResumeGuarded();

        if (needsInit) {
            // Only on first setup; doPageSortOnFirstLayout reaches activatePage through
            // sortCurrentPage.
            requestPageSortOnFirstLayout();
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab) {
    }

    @Override
    public ChainRequest pageTracker() {
        // Null while there is no subscription.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    public RecyclerView.OnScrollListener quotePageScrollListener() {
        return null;
    }

    @Override
    public void refreshIfNeeded(boolean fromNotification) {
        QuotesSubscription subscription = quotesSubscription();
        // Refreshes only when the subscription reports a need, clearing the pending flag first. It
        // then unsubscribes, clears the selected row, rebuilds the pages, subscribes again, checks
        // data availability and reattaches the current adapter. m_pageSwiper must already exist,
        // so the first resume must have run.
        if (subscription.needsRefresh()) {
            subscription.setRefreshPending(false);
            subscription.unsubscribe();
            subscription.setSelectedRow(null);
            m_pageSwiper.refreshPages();
            subscription.subscribe();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(fromNotification);
        }
    }

    @Override
    public int resolveIndex(cylerel.activity.quotes.PageSwiper.PageKey pageChange) {
        // Example with current index 2: NEXT gives 3, PREVIOUS gives 1, null gives 2, and any
        // other key gives its own index().
        return pageChange == cylerel.activity.quotes.PageSwiper.PageKey.NEXT ? currentPageIndex() + 1
                : pageChange == cylerel.activity.quotes.PageSwiper.PageKey.PREVIOUS ? currentPageIndex() - 1
                : pageChange == null ? currentPageIndex() : pageChange.index();
    }

    @Override
    public void restoreCurrentPage() {
        cylerel.activity.quotes.PageSwiper.PageControlHolder h = getCurrPageControlHolder();
        if (h != null) {
            // Reattaches the current adapter to the current page's recycler view; without a holder
            // nothing happens.
            h.recyclerView().setAdapter(getCurrentAdapter());
        }
    }

    @Override
    public abstract void showProgressBar();

    @Override
    public boolean startSearch(Activity activity) {
        // The chosen contract comes back to onActivityResultGuarded with SELECT_CONTRACT as the
        // request code.
        startActivityForResult(SelectContractIntents.createBaseIntent(activity), RequestCodes.SELECT_CONTRACT);
        return true;
    }

    /**
     * Page switcher tied to this fragment: not animated and not circular. It forces every page off
     * before subscribing the one in view.
     */
    public class PageSwiper extends cylerel.activity.quotes.PageSwiper {
        public PageSwiper(BaseQuotesFragment<?> host, ViewFlipper swiper) {
            super(host, swiper, true);
        }

        /**
         * An already subscribed page gets subscribeNow 600 ms later, posted on the current
         * holder's recycler view; if there is no holder, nothing happens. An unsubscribed page is
         * subscribed at once.
         */
        private void activatePage(final QuotesAdapter page) {
            if (page.isSubscribed()) {
                PageSwiper swiper = pageSwiperOf(SimpleQuotesFragment.this);
                PageControlHolder container = swiper.currentPageHolder();
                if (container != null) {
                    container.recyclerView().postDelayed(() -> resumeAdapter(page), 600);
                }
            } else {
                page.subscribe();
            }
        }

        private static void resumeAdapter(QuotesAdapter page) {
            page.subscribeNow();
        }

        /**
         * Runs over every holder, the new current page included; activatePage then subscribes that
         * page again. A warning is logged for each page where forceUnsubscribe returns true.
         */
        private void unsubscribeOtherPages() {
            for (PageControlHolder holder : pageHolders()) {
                QuotesAdapter page = (QuotesAdapter)holder.adapter();
                if (page.forceUnsubscribe(false)) {
                    QuotesRow.logWarning("page " + page.page() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        public void sortCurrentPage() {
            PageControlHolder h = currentPageHolder();
            if (h != null) {
                activatePage((QuotesAdapter) h.adapter());
            }
        }

        /**
         * Nothing extra is set up per page.
         */
        public void onSetupPages() {

        }

        public boolean isAnimated() {
            return false;
        }

        public boolean isCircular() {
            return false;
        }

        /**
         * Steps run in this order: store the resolved index and create the pages if no holder
         * exists yet. Then load the adapter's page, attach the row listener and force all pages
         * off. Next, mark the table live, check data availability, and attach it to the frozen
         * layout manager with columns unpinned. Finally, subscribe it and activate the
         * subscription.
         */
        @Override
        public void onAfterChange(PageKey change) {
            int pageIndex = resolveIndex(change);

            pageTracker().setPageIndex(pageIndex);

            PageControlHolder holder = currentPageHolder();
            if (holder == null) {// no holder yet: create the pages
                createPages();
                holder = currentPageHolder();
            }

            QuotesAdapter table = (QuotesAdapter)holder.adapter();
            table.loadPage(table.pageName());
            table.setRowClickListener(m_tableRowListener);
            unsubscribeOtherPages();

            table.setLive(true);
            checkDataAvailability();

            RecyclerView rv = holder.recyclerView();
            FixedColumnTableLayoutManager flm = (FixedColumnTableLayoutManager) rv.getLayoutManager();
            // The layout manager is frozen before the adapter is attached; onBeforeChange
            // unfreezes it when the page is left.
            flm.setFrozen(true);
            rv.setAdapter(table);
            flm.setColumnsPinned(false);
            activatePage(table);

            quotesSubscription().activateSubscription();
        }

        @Override
        public void onBeforeChange(PageKey change) {
            // Without a page tracker there is nothing to detach, so only a warning is logged.
            if (pageTracker() != null) {
                PageControlHolder holder = currentPageHolder();
                if (holder != null) {
                    QuotesAdapter page = (QuotesAdapter)holder.adapter();
                    // The adapter is detached before its updates stop and its row cache is
                    // cleared; the layout manager is unfrozen last.
                    holder.recyclerView().setAdapter(null);
                    page.stopUpdates();
                    page.clearRowCache();
                    ((FixedColumnTableLayoutManager) holder.recyclerView().getLayoutManager()).setFrozen(false);
                }
            } else LogUtils.logWarning("onBeforeChange with no current page");
        }
    }

    /**
     * Holder for one page's view. It sets up the recycler with the divider, no item animator, no
     * horizontal scroll and the fragment's row click listener, and it tracks visible rows through
     * its own scroll listener.
     */
    public class PageViewHolder extends cylerel.activity.quotes.PageSwiper.PageControlHolder {
        public final OneWayScrollPaceableRecyclerView recyclerView;
        public final VisibleRowsScrollListener scrollListener;

        public PageViewHolder(QuotesAdapter page, View page_view,
                OneWayScrollPaceableRecyclerView rc, ListItemDecoration divider) {
            super(page_view, rc, page);
            recyclerView = rc;
            recyclerView.addItemDecoration(divider);
            recyclerView.setItemAnimator(null);
            recyclerView.allowHorizontalScroll(false);
            recyclerView.setOnRowClickListener(m_listItemClick);

            scrollListener = new VisibleRowsScrollListener();
            recyclerView.addOnScrollListener(scrollListener);
            // quotePageScrollListener returns null here, so an extra scroll listener is added only
            // by subclasses that return one.
            if (quotePageScrollListener() != null) {
                recyclerView.addOnScrollListener(quotePageScrollListener());
            }
            // The page view's tag holds its recycler view.
            page_view.setTag(recyclerView);
            cylerel.shared.util.ViewUtils.configureTable(recyclerView);
        }

        /**
         * After the base release, the row click listener and this holder's scroll listener are
         * detached.
         */
        @Override
        public void release() {
            super.release();
            OneWayScrollPaceableRecyclerView rc = recyclerView();
            rc.setOnRowClickListener(null);
            rc.removeOnScrollListener(scrollListener);
        }

        @Override
        public void activate() {
            super.activate();
            // Visible rows are recomputed whenever the page becomes active.
            scrollListener.updateVisibleRows(recyclerView, true);
        }

        @Override
        public void updateVisibleRows() {
            scrollListener.updateVisibleRows(recyclerView, true);
        }
    }
}
