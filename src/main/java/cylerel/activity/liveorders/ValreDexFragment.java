/*
 * Hosts a tabbed ViewPager2 whose pages are orders, trades, transactions, recurring investments
 * and two IB Key banking views. The page list comes from ValreDexPageType and depends on whether
 * the arguments carry a local search text or a contract, so one filter state decides both which
 * tabs exist and what the toolbar shows. Child fragments are created lazily and cached in fields.
 * Children that the FragmentManager reattaches are caught in onAttachFragment, so the getters
 * reuse them. Filter changes fan out from this fragment to the orders, trades and recurring
 * children. The pages are rebuilt on resume, on recurring-investment changes and on a manage-items
 * broadcast, while keeping the selected tab; the chosen tab name is saved in PersistentConfig.
 */
package cylerel.activity.liveorders;

import cylerel.shared.recurringinvestment.RecurringInvestmentChangeListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import util.StringUtils;

import app.orders.TradeFilter;

import cylerel.activity.base.BaseFragment;
import cylerel.activity.base.ToolbarAccessor;
import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.activity.ibkey.directdebit.IbKeyDdHostFragment;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.portfolio.PortfolioOrdersFragment;
import cylerel.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import cylerel.activity.selectcontract.LightweightSearcher;
import cylerel.activity.trades.BaseTradesFragment;
import cylerel.activity.trades.TradesFragment;
import cylerel.activity.trades.FilterSettable;
import cylerel.activity.trades.unlimited.UnlimitedTradesFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.valredex.ValreDexPageType;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import cylerel.shared.ui.CounterBadgeTextView;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.component.AccountChooser;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.SelectContractIntents;
import cylerel.shared.util.ValreDexIntentBuilder;
import cylerel.shared.util.RequestCodes;
import cylerel.ui.manageitems.ManageItemsActivity;

import contractdetails.ContractDetailsHolder;
import app.contract.SecType;
import contractdetails.ContractDetailsData;
import app.valredex.ValreDexArguments;
import app.valredex.ValreDexSubscription;
import valredex.ValreDexViewModel;

import control.Control;

import strings.ResourceStrings;

import trading.format.FilterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.json.JSONException;

import utils.ActivityTitleHelper;
import utils.FeaturesHelper;
import utils.LogUtils;
import utils.TwsLocalBroadcastObserver;

public class ValreDexFragment extends BaseFragment<ValreDexSubscription> implements FilterSettable, RootContainerActivity.RootPage, PageConfigProvider {
    /**
     * Argument key that tells the two IB Key children apart when they are reattached:
     * onAttachFragment maps value 1 to the direct-debits field and 2 to the check-history field,
     * matching what initIbKeyBankingFragments puts in their bundles.
     */
    private static final String IB_KEY_TRANSACTION_TYPES = "cylerel.activity.liveorders.ValreDexFragmentT.IB_KEY_TRANSACTION_TYPESS";
    /**
     * Returned by extraDataForPersistent.
     */
    public static final String NO_FILTER_MODE = "noFilter";
    private AccountChooser m_accountChooser;
    private ValreDexPagesAdapter m_adapter;
    private IbKeyHostFragment m_checkHistoryFragment;
    private View m_configBtn;
    private CoordinatorLayout m_coordinator;
    private IbKeyDdHostFragment m_directDebitsFragment;
    private OrdersFragment m_ordersFragment;
    private ViewPager2 m_pager;
    /**
     * Created once in the constructor, so onPauseGuarded removes the same instance that
     * onResumeGuarded added.
     */
    private final RecurringInvestmentChangeListener m_recInvListener;
    private TwsRecurringInvestmentFragment m_recurringFragment;
    private TabLayout m_tabs;
    private CharSequence m_titleText;
    private BaseTradesFragment m_tradesFragment;
    private TransactionsContainerFragment m_transactionsFragment;
    private ValreDexViewModel m_viewModel;

    public ValreDexFragment() {
        // The refresh is posted rather than run inline. m_adapter is copied to a local and checked
        // because it stays null until onCreateViewGuarded builds it.
        m_recInvListener = () -> BaseTwsPlatform.post(() -> {
            ValreDexPagesAdapter adapter = m_adapter;
            if (adapter != null) {
                adapter.refreshPages();
            }
        });
    }

    /**
     * Supplies pages by ValreDexPageType. Item ids are derived from the type, so a page keeps
     * its fragment when the list is reordered.
     */
    public class ValreDexPagesAdapter extends FragmentStateAdapter {
        /**
         * Maps a page type to a counter that is added into its item id. Only DIRECT_DEBITS and
         * CHECK_HISTORY are seeded, so the computeIfPresent calls in invalidateIbKeyPageIds can
         * bump only those two, and every other type uses the default of 0.
         */
        public final Map pageCounts = new HashMap();
        /**
         * Field initializers run after super(fragment) and before the constructor body. The list
         * is therefore read from the outer fragment's current arguments at the moment the adapter
         * is built.
         */
        public List pages = loadPages();

        public ValreDexPagesAdapter(Fragment fragment) {
            super(fragment);
            pageCounts.put(ValreDexPageType.DIRECT_DEBITS, 0);
            pageCounts.put(ValreDexPageType.CHECK_HISTORY, 0);
        }

        /**
         * Returns the cached list the pager is showing, which can lag behind the arguments until
         * refreshPages runs.
         */
        public static List currentPagesOf(ValreDexPagesAdapter adapter) {
            return adapter.pages;
        }

        /**
         * Recomputes the list from the current arguments instead of reading the cached field, so
         * it can differ from what the pager shows.
         */
        public static List loadedPagesOf(ValreDexPagesAdapter adapter) {
            return adapter.loadPages();
        }

        public final boolean matchesItemId(long itemId, ValreDexPageType t) {
            return itemIdFor(t) == itemId;
        }

        /**
         * Runs on the UI thread after pages has already been replaced. notifyDataSetChanged comes
         * first so the pager rebinds. Then, if the old index now holds a different type, the old
         * type is searched for in the new list and selected without animation. Example: old
         * [ORDERS, TRADES, TRANSACTIONS] with index 1 (TRADES) selected, new [ORDERS,
         * TRANSACTIONS, TRADES]. Index 1 is now TRANSACTIONS, indexOf(TRADES) is 2, so item 2 is
         * selected. If the old type is gone, indexOf gives -1 and the pager is left where it is.
         */
        public final void restoreSelectedPage(int currentPageSnapshot, int sizeAfter, ValreDexPageType currentType, int sizeBefore) {
            notifyDataSetChanged();
            ValreDexPageType newPageType = null;
            if (currentPageSnapshot >= 0 && currentPageSnapshot < sizeAfter) {
                newPageType = (ValreDexPageType) pages.get(currentPageSnapshot);
            }
            if (!StringUtils.areEqual(currentType, newPageType)) {
                int positionOfTabToRestore = pages.indexOf(currentType);
                LogUtils.logError(" sizeBefore=" + sizeBefore + " => sizeAfter=" + sizeAfter + "; newPageType=" + newPageType + "; positionOfTabToRestore=" + positionOfTabToRestore);
                if (positionOfTabToRestore != -1) {
                    ValreDexFragment.pagerOf(ValreDexFragment.this).setCurrentItem(positionOfTabToRestore, false);
                }
            }
        }

        // The counter is part of the id, so raising it makes the pager create new IB Key fragments.
        public final int itemIdFor(ValreDexPageType pageType) {
            // Example: with counter 0 the id is codeName().hashCode(); after one
            // invalidateIbKeyPageIds it becomes hashCode()+1. containsItem then no longer matches
            // the old id, so FragmentStateAdapter drops the old fragment and asks createFragment
            // for a new one.
            return pageType.codeName().hashCode() + LogUtils.intOrDefault((Integer) pageCounts.getOrDefault(pageType, 0), 0);
        }

        public final List loadPages() {
            return ValreDexPageType.getPages(ValreDexFragment.isFilterAppliedOf(ValreDexFragment.this));
        }

        /**
         * Each call adds one to both IB Key counters, which changes both page ids at once.
         */
        public void invalidateIbKeyPageIds() {
            pageCounts.computeIfPresent(ValreDexPageType.DIRECT_DEBITS, (BiFunction<ValreDexPageType, Integer, Integer>) (k, v) -> Integer.valueOf(v.intValue() + 1));
            pageCounts.computeIfPresent(ValreDexPageType.CHECK_HISTORY, (BiFunction<ValreDexPageType, Integer, Integer>) (k, v) -> Integer.valueOf(v.intValue() + 1));
        }

        public boolean isCheckHistoryPage(int position) {
            return pageAt(position) == ValreDexPageType.CHECK_HISTORY;
        }

        public boolean isDirectDebitsPage(int position) {
            return pageAt(position) == ValreDexPageType.DIRECT_DEBITS;
        }

        public boolean isOrdersPage(int position) {
            return pageAt(position) == ValreDexPageType.ORDERS;
        }

        public boolean isRecurringPage(int position) {
            return pageAt(position) == ValreDexPageType.RECURRING;
        }

        public boolean isTradesPage(int position) {
            return pageAt(position) == ValreDexPageType.TRADES;
        }

        public boolean isTransactionsPage(int position) {
            return pageAt(position) == ValreDexPageType.TRANSACTIONS;
        }

        /**
         * Casts from the raw list. A position outside pages makes List.get throw.
         */
        public ValreDexPageType pageAt(int position) {
            return (ValreDexPageType) pages.get(position);
        }

        /**
         * The position and type are captured before pages is swapped, because afterwards the same
         * index may point at another type. Only positions inside the old list yield a type;
         * otherwise currentType stays null and nothing is restored.
         */
        public void refreshPages() {
            int currentPageSnapshot = ValreDexFragment.pagerOf(ValreDexFragment.this).getCurrentItem();
            int sizeBefore = pages.size();
            ValreDexPageType currentType = null;
            if (currentPageSnapshot >= 0 && currentPageSnapshot < sizeBefore) {
                currentType = (ValreDexPageType) pages.get(currentPageSnapshot);
            }
            ValreDexFragment.this.logger().log("ValreDexFragment.updatePages currentItem=" + currentPageSnapshot + "; currentPageType=" + currentType, true);
            List loadPages = loadPages();
            pages = loadPages;
            int sizeAfter = loadPages.size();
            final ValreDexPageType typeToRestore = currentType;
            ValreDexFragment.this.runOnUiThread(() -> restoreSelectedPage(currentPageSnapshot, sizeAfter, typeToRestore, sizeBefore));
        }

        @Override
        public boolean containsItem(long itemId) {
            // FragmentStateAdapter calls this for ids it still holds. It is true only while some
            // current page still produces that id, which is how the ids raised by
            // invalidateIbKeyPageIds retire their old fragments.
            return pages.stream().anyMatch(t -> matchesItemId(itemId, (ValreDexPageType) t));
        }

        @Override
        public Fragment createFragment(int position) {
            // Each branch returns the outer fragment's cached instance, so the pager reuses those
            // objects. The IB Key pages get new objects only after invalidateIbKeyPages has nulled
            // the cached fields.
            if (isOrdersPage(position)) {
                return ValreDexFragment.this.ordersFragment();
            }
            if (isTradesPage(position)) {
                return ValreDexFragment.this.tradesFragment();
            }
            if (isTransactionsPage(position)) {
                return ValreDexFragment.this.transactionsFragment();
            }
            if (isRecurringPage(position)) {
                return ValreDexFragment.this.recurringFragment();
            }
            if (isDirectDebitsPage(position)) {
                return ValreDexFragment.directDebitsFragmentOf(ValreDexFragment.this);
            }
            if (isCheckHistoryPage(position)) {
                return ValreDexFragment.checkHistoryFragmentOf(ValreDexFragment.this);
            }
            // Reached for any page type that none of the checks above covers.
            throw new IllegalStateException("Can't create fragment for position: " + position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public long getItemId(int position) {
            return itemIdFor((ValreDexPageType) pages.get(position));
        }

        public CharSequence getPageTitle(int position) {
            return pageAt(position).title();
        }
    }

    /**
     * Static accessors through which the inner adapter reaches the outer fragment's private state.
     */
    public static ValreDexPagesAdapter pagesAdapterOf(ValreDexFragment valreDexFragment) {
        return valreDexFragment.m_adapter;
    }

    public static ViewPager2 pagerOf(ValreDexFragment valreDexFragment) {
        return valreDexFragment.m_pager;
    }

    public static IbKeyHostFragment checkHistoryFragmentOf(ValreDexFragment valreDexFragment) {
        return valreDexFragment.checkHistoryFragment();
    }

    public static IbKeyHostFragment directDebitsFragmentOf(ValreDexFragment valreDexFragment) {
        return valreDexFragment.directDebitsFragment();
    }

    public static boolean isFilterAppliedOf(ValreDexFragment valreDexFragment) {
        return valreDexFragment.filterApplied();
    }

    /**
     * If the field is null, both IB Key fragments are rebuilt together, replacing the other one as
     * well.
     */
    private IbKeyHostFragment checkHistoryFragment() {
        if (m_checkHistoryFragment == null) {
            initIbKeyBankingFragments();
        }
        return m_checkHistoryFragment;
    }

    private IbKeyHostFragment directDebitsFragment() {
        if (m_directDebitsFragment == null) {
            initIbKeyBankingFragments();
        }
        return m_directDebitsFragment;
    }

    /**
     * Leaves search only when the arguments hold local search text, and reports whether it did.
     * Back presses and the navigation button use this result to decide if the event was consumed.
     */
    private boolean exitFromSearchIfPossible() {
        if (ValreDexArguments.hasLocalSearchText(getArguments())) {
            exitFromSearch();
            return true;
        }
        return false;
    }

    /**
     * True when the arguments hold a search text or a contract. This picks the page list in
     * loadPages and the orders tab index used for the badge.
     */
    private boolean filterApplied() {
        Bundle args = getArguments();
        return ValreDexArguments.hasLocalSearchText(args) || ValreDexArguments.hasConidExchange(args);
    }

    /**
     * Builds the toolbar title in this order: if the arguments carry a contract, the contract
     * title, replaced by a formatted holder title when details exist; else, if a filter is
     * applied, the filter's display text; else null, which setTwsToolbarTitle turns into the
     * default. For CFDs the second and third name lines use the underlying's name and description
     * in place of the holder's own names.
     */
    private void filterChanged(boolean isOnCreate) {
        TradeFilter tradeFilter = getCurrentFilter();
        boolean isFilterApplied = TradeFilter.isApplied(tradeFilter);
        Bundle arguments = getArguments();
        CharSequence title = null;
        if (ValreDexArguments.hasConidExchange(arguments)) {
            ContractDetailsData cd = ContractDetailsData.fromBundle(arguments);
            title = BaseUIUtil.contractTitle(arguments);
            if (cd != null && cd.holder() != null) {
                ContractDetailsHolder ch = cd.holder();
                String secondaryName = ch.secondaryName();
                String tertiaryName = ch.tertiaryName();
                if (SecType.fromCode(cd.secType()) == SecType.CFD) {
                    secondaryName = ch.underlyingName();
                    tertiaryName = ch.underlyingDescription();
                }
                title = ContractDetailsHolder.formatTitle(cd.symbol(), cd.secType(), ch.underlyingName(), secondaryName, tertiaryName, ch.exchange(), ch.extraInfo());
            }
        } else if (isFilterApplied) {
            title = tradeFilter.displayText();
        }
        setTwsToolbarTitle(title);
        ToolbarAccessor accessor = accessor();
        if (accessor != null) {
            accessor.setNavigationType(isFilterApplied ? TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultNavigationType());
            // Search is hidden while a filter is applied.
            accessor.setSearchVisibility(isFilterApplied ? View.GONE : View.VISIBLE);
        }
        // Skipped on the attach and resume paths (isOnCreate true), where only the toolbar needs
        // updating. Otherwise the trades and orders children re-run their filtering.
        if (!isOnCreate) {
            tradesFragment().filterChanged();
            ordersFragment().onFilter();
        }
    }

    private void initIbKeyBankingFragments() {
        // The first bundle goes to direct debits (type 1) and the second to check history (type
        // 2). Both children are IbKeyDdHostFragment instances, but only the direct-debits one
        // receives the config button.
        Bundle[] bundles = IbKeyDdHostFragment.createBundles(true, true, 1, 2);
        m_directDebitsFragment = new IbKeyDdHostFragment();
        bundles[0].putInt(IB_KEY_TRANSACTION_TYPES, 1);
        m_directDebitsFragment.setArguments(bundles[0]);
        // m_configBtn is null until setConfigBtn is called; setConfigBtn also forwards the button
        // to a direct-debits fragment created earlier.
        View view = m_configBtn;
        if (view != null) {
            m_directDebitsFragment.setConfigBtn(view);
        }
        m_checkHistoryFragment = new IbKeyDdHostFragment();
        bundles[1].putInt(IB_KEY_TRANSACTION_TYPES, 2);
        m_checkHistoryFragment.setArguments(bundles[1]);
    }

    /**
     * Works only when the adapter exists and at least one IB Key fragment has been created. It
     * bumps the id counters, clears the cached fragments so the getters build new ones, and then
     * notifies the positions of both IB Key pages, looked up in a freshly loaded page list. If the
     * adapter is null, it only logs an error.
     */
    private void invalidateIbKeyPages() {
        final IbKeyDdHostFragment ddFragment = m_directDebitsFragment;
        final IbKeyHostFragment chFragment = m_checkHistoryFragment;
        ValreDexPagesAdapter adapter = m_adapter;
        if (adapter != null) {
            if (ddFragment != null || chFragment != null) {
                adapter.invalidateIbKeyPageIds();
                m_directDebitsFragment = null;
                m_checkHistoryFragment = null;
                List pages = ValreDexPagesAdapter.loadedPagesOf(adapter);
                int pos = pages.indexOf(ValreDexPageType.CHECK_HISTORY);
                if (pos > -1) {
                    adapter.notifyItemChanged(pos);
                }
                int pos2 = pages.indexOf(ValreDexPageType.DIRECT_DEBITS);
                if (pos2 > -1) {
                    adapter.notifyItemChanged(pos2);
                    return;
                }
                return;
            }
            return;
        }
        logger().err(".invalidateIbKeyPages can't invalidate pages. Adapter is null");
    }

    /**
     * getAndSet(false) consumes the subscription's flag, so one invalidation causes one rebuild.
     * After the rebuild the direct-debits tab is selected.
     */
    private void invalidateIbKeyPagesIfNeeded() {
        if (getOrCreateSubscription().getInvalidatedFlag().getAndSet(false)) {
            invalidateIbKeyPages();
            setCurrentPage(ValreDexPageType.DIRECT_DEBITS);
        }
    }

    /**
     * A destination tab in the arguments wins. Otherwise the tab name last saved by onPageSelected
     * is used.
     */
    private void setCurrentPage() {
        ValreDexPageType orderedTab = ValreDexArguments.getDestinationTab(getArguments());
        logger().log(".setCurrentPage: destinationTab=" + orderedTab, true);
        if (orderedTab == null) {
            orderedTab = ValreDexPageType.byCodeName(PersistentConfig.instance.getValreDexTabName());
        }
        setCurrentPage(orderedTab);
    }

    /**
     * Does nothing for a null type or one missing from the freshly loaded page list.
     */
    private void setCurrentPage(ValreDexPageType pageType) {
        if (pageType != null) {
            List pages = ValreDexPagesAdapter.loadedPagesOf(m_adapter);
            int idx = pages.indexOf(pageType);
            if (idx != -1) {
                logger().log(".setCurrentPage: pageType=" + pageType + "; setCurrentItem(" + idx + ")", true);
                m_pager.setCurrentItem(idx, false);
            }
        }
    }

    /**
     * A null or empty title falls back to the TRANSACTIONS string. So getTitle shows
     * ORDERS_AND_TRADES only while no title has been set yet.
     */
    public void setTwsToolbarTitle(CharSequence title) {
        m_titleText = StringUtils.isNotEmpty(title) ? BaseUIUtil.toToolbarTitle(title) : ResourceStrings.getString(R.string.TRANSACTIONS);
        ToolbarAccessor accessor = accessor();
        if (accessor != null) {
            accessor.setTitle(getTitle(), getTitleView());
        }
    }

    /**
     * ORDERS.position returns -1 when the orders tab is absent for this filter state; the tabs may
     * also not exist yet, so both are checked.
     */
    private void updateOrderCountBadge(String counter) {
        boolean isFilterApplied = filterApplied();
        int index = ValreDexPageType.ORDERS.position(isFilterApplied);
        TabLayout tabLayout = m_tabs;
        if (index != -1 && tabLayout != null) {
            TabLayout.Tab tab = m_tabs.getTabAt(index);
            updateTabBadge(tab, isFilterApplied, counter);
        }
    }

    /**
     * While a filter is applied, the badge always shows "0" instead of the live count.
     */
    private void updateTabBadge(TabLayout.Tab tab, boolean isFilterApplied, String counterValue) {
        if (tab != null) {
            View view = tab.getCustomView();
            if (view != null) {
                TextView counter = (CounterBadgeTextView) view.findViewById(R.id.counter);
                if (counter != null) {
                    String defaultCounterValue = BaseUIUtil.counterText(counterValue);
                    counter.setText(isFilterApplied ? "0" : defaultCounterValue);
                }
            }
        }
    }

    @Override
    public boolean allowGlobalSearch() {
        Bundle bundle = getArguments();
        // Global search is turned off while a local search text is active.
        return !ValreDexArguments.hasLocalSearchText(bundle);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The manage-tabs action always comes first; after it come the items of the current page.
        // The two IB Key pages add nothing more.
        List list = new ArrayList();
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_TABS), PageConfigContext.PageConfigType.ACTION, () -> {
            // When the items are saved, a broadcast with this same storage key triggers
            // refreshPages in onViewCreatedGuarded.
            ManageItemsActivity.Companion.start(getActivity(), "ORDERS_TRADES_PAGES", false);
        }, null, "ManageTabs", Integer.valueOf(R.drawable.ic_manage_tabs)));
        int position = m_pager.getCurrentItem();
        if (m_adapter.isOrdersPage(position)) {
            list.addAll(ordersFragment().configItemsList());
        } else if (m_adapter.isTradesPage(position)) {
            list.addAll(tradesFragment().configItemsList());
        } else if (m_adapter.isTransactionsPage(position)) {
            list.addAll(transactionsFragment().configItemsList());
        } else if (m_adapter.isRecurringPage(position)) {
            list.addAll(recurringFragment().configItemsList());
        }
        return list;
    }

    /**
     * Forces the four cached children and their subscriptions to exist; the IB Key fragments are
     * not touched.
     */
    public void earlySubscriptionInit() {
        ordersFragment().getOrCreateSubscription();
        tradesFragment().getOrCreateSubscription();
        transactionsFragment().getOrCreateSubscription();
        recurringFragment().getOrCreateSubscription();
    }

    /**
     * A null filter, which the current page gives when it is not orders, trades or recurring, is
     * treated like an applied filter, so all filters are reset. After the contract and search keys
     * are removed, filterApplied turns false, and refreshPages then loads the unfiltered page
     * list.
     */
    public void exitFromSearch() {
        TradeFilter tradeFilter = getCurrentFilter();
        if (tradeFilter == null || TradeFilter.isApplied(tradeFilter)) {
            resetFilter();
            // Orders are filtered again only when the saved tab is ORDERS.
            if (ValreDexPageType.byCodeName(PersistentConfig.instance.getValreDexTabName()) == ValreDexPageType.ORDERS) {
                filterOrders();
            }
            filterChanged(false);
        }
        getArguments().remove("cylerel.activity.conidExchange");
        getArguments().remove("cylerel.selectcontract.local_search_text");
        ValreDexArguments.clearArguments(getArguments());
        ValreDexArguments.clearArguments(tradesFragment().getArguments());
        ValreDexArguments.clearArguments(ordersFragment().getArguments());
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) ordersFragment()).onExitFromSearch();
        }
        tradesFragment().onExitFromParameterizedQueryContractSearch();
        m_adapter.refreshPages();
    }

    @Override
    public String extraDataForPersistent() {
        return NO_FILTER_MODE;
    }

    public void filterOrders() {
        ordersFragment().onFilter();
    }

    /**
     * Only the orders, trades and recurring pages carry a filter; any other page, or a missing
     * pager, gives null.
     */
    public TradeFilter getCurrentFilter() {
        TradeFilter filter = null;
        if (m_pager != null) {
            int position = m_pager.getCurrentItem();
            if (m_adapter.isOrdersPage(position)) {
                filter = ordersFragment().filter();
            } else if (m_adapter.isTradesPage(position)) {
                filter = tradesFragment().filter();
            } else if (m_adapter.isRecurringPage(position)) {
                filter = recurringFragment().filter();
            }
        }
        return filter;
    }

    /**
     * A parent fragment takes precedence. If one exists but is not FilterSettable, null is
     * returned without looking at the activity.
     */
    public FilterSettable getParent() {
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            if (fragment instanceof FilterSettable) {
                return (FilterSettable) fragment;
            }
            return null;
        }
        FragmentActivity activity = getActivity();
        return (activity == null || !(activity instanceof FilterSettable)) ? null : (FilterSettable) activity;
    }

    @Override
    public String getTitle() {
        CharSequence title = m_titleText;
        return title != null ? title.toString() : ResourceStrings.getString(R.string.ORDERS_AND_TRADES);
    }

    /**
     * This is the navigation root when the current page has no filter or its filter is not
     * applied.
     */
    public boolean isNavigationRoot() {
        TradeFilter tradeFilter = getCurrentFilter();
        return tradeFilter == null || !TradeFilter.isApplied(tradeFilter);
    }

    public boolean isPagePresent(ValreDexPageType pageType) {
        if (m_adapter != null) {
            List pages = ValreDexPagesAdapter.loadedPagesOf(m_adapter);
            return pages.contains(pageType);
        }
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Both result checks run independently. The edit-columns result only tells the orders
        // child that its columns changed.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.EDIT_COLUMNS) {
            ordersFragment().columnsChanged(true);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SEARCH_CONTRACT && data != null) {
            String search = data.getStringExtra("cylerel.selectcontract.local_search_text");
            Bundle bundle = getArguments();
            if (bundle != null && StringUtils.isNotEmpty(search)) {
                // The contract key is swapped for the search text, so filterApplied stays true but
                // hasLocalSearchText now holds, and back or the navigation button will leave the
                // search.
                bundle.remove("cylerel.activity.conidExchange");
                bundle.putString("cylerel.selectcontract.local_search_text", search);
                tradesFragment().onEnterParameterizedQueryContractSearch();
                setFilter(FilterUtil.fromSearchText(search), true);
                filterOrders();
            }
        }
    }

    /**
     * Children that the FragmentManager restores are attached before the lazy getters run; storing
     * them here stops the getters from making duplicates. Any other child is matched by its
     * IB_KEY_TRANSACTION_TYPES argument, where a missing key reads as 0 and matches neither field.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) childFragment;
        } else if (childFragment instanceof TradesFragment) {
            m_tradesFragment = (TradesFragment) childFragment;
        } else if (childFragment instanceof TransactionsContainerFragment) {
            m_transactionsFragment = (TransactionsContainerFragment) childFragment;
        } else if (childFragment instanceof TwsRecurringInvestmentFragment) {
            m_recurringFragment = (TwsRecurringInvestmentFragment) childFragment;
        } else {
            Bundle args = childFragment.getArguments();
            if (args != null) {
                int type = args.getInt(IB_KEY_TRANSACTION_TYPES);
                if (type == 1) {
                    m_directDebitsFragment = (IbKeyDdHostFragment) childFragment;
                } else if (type == 2) {
                    m_checkHistoryFragment = (IbKeyHostFragment) childFragment;
                }
            }
        }
        // The toolbar is refreshed only once the trades child is known.
        if (m_tradesFragment != null) {
            filterChanged(true);
        }
    }

    public boolean onBackPressed() {
        int position = m_pager.getCurrentItem();
        // Short-circuit order: leaving search wins. Otherwise the back press goes to the IB Key
        // fragment of the current page, and it counts as handled only if that fragment reports
        // m_handled.
        return exitFromSearchIfPossible() || (m_adapter.isDirectDebitsPage(position) && directDebitsFragment().onBackPressed().m_handled) || (m_adapter.isCheckHistoryPage(position) && checkHistoryFragment().onBackPressed().m_handled);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle managedDialogBundle, Activity activity) {
        // Asks orders, then trades, then the base class, and returns the first dialog that is not
        // null.
        Dialog dialog = ordersFragment().onCreateDialog(id, managedDialogBundle, activity);
        if (dialog == null) {
            dialog = tradesFragment().onCreateDialog(id, managedDialogBundle, activity);
        }
        return dialog == null ? super.onCreateDialog(id, managedDialogBundle, activity) : dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it outlives view recreation and keeps the
        // order count.
        m_viewModel = new ViewModelProvider(this).get(ValreDexViewModel.class);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.orders_and_trades, container, false);
        m_accountChooser = AccountChooser.create(getActivity());
        ViewGroup allocationContainer = (ViewGroup) rootView.findViewById(R.id.account_selector_container);
        m_accountChooser.attachTo(allocationContainer);
        // The account selector is hidden when the allocation display is not primary and no display
        // server name is set.
        if (!Control.getInstance().isAllocationDisplayPrimary() && StringUtils.isEmpty(Control.getInstance().getDisplayServerName())) {
            allocationContainer.setVisibility(View.GONE);
        }
        m_pager = (ViewPager2) rootView.findViewById(R.id.viewpager);
        m_tabs = (TabLayout) rootView.findViewById(R.id.tabs);
        m_coordinator = (CoordinatorLayout) rootView.findViewById(R.id.coordinator);
        // The cached children are created before the adapter so createFragment returns these
        // instances.
        ordersFragment();
        tradesFragment();
        transactionsFragment();
        recurringFragment();
        m_adapter = new ValreDexPagesAdapter(this);
        // The offscreen limit is the page count at creation time, which keeps every page alive.
        // Later refreshes do not change it.
        m_pager.setOffscreenPageLimit(m_adapter.getItemCount());
        // Swiping is disabled; pages change only through tabs or code.
        m_pager.setUserInputEnabled(false);
        m_pager.setAdapter(m_adapter);
        setCurrentPage();
        // For each tab: a custom layout, its title, and on the orders tab the badge filled from
        // the view model's current count.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            tab.setText(m_adapter.getPageTitle(position));
            boolean isFilterApplied = filterApplied();
            if (ValreDexPageType.ORDERS.position(isFilterApplied) == position) {
                updateTabBadge(tab, isFilterApplied, m_viewModel.orderCount());
            }
        }).attach();
        return rootView;
    }

    public Boolean onNavMenuClick(View view) {
        return Boolean.valueOf(exitFromSearchIfPossible());
    }

    @Override
    public void onPauseGuarded() {
        AccountChooser accountChooser = m_accountChooser;
        if (accountChooser != null) {
            accountChooser.onPause();
        }
        // Removed on pause so recurring-investment changes do not refresh pages while this
        // fragment is not resumed; onResumeGuarded adds it back.
        RecurringInvestmentManager.instance().removeListener(m_recInvListener);
        super.onPauseGuarded();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle managedDialogBundle) {
        // Orders gets the first chance, then trades, then the base class.
        if (ordersFragment().onPrepareDialog(id, dialog, managedDialogBundle)) {
            return true;
        }
        if (tradesFragment().onPrepareDialog(id, dialog, managedDialogBundle)) {
            return true;
        }
        return super.onPrepareDialog(id, dialog, managedDialogBundle);
    }

    @Override
    public void onResumeGuarded() {
        AccountChooser accountChooser = m_accountChooser;
        if (accountChooser != null) {
            accountChooser.onResume();
        }
        // Both children existing means the view was built before, so this is a return to the
        // screen. The pages and toolbar are brought up to date with arguments that may have
        // changed meanwhile.
        if (m_tradesFragment != null && m_ordersFragment != null) {
            m_adapter.refreshPages();
            filterChanged(true);
        }
        RecurringInvestmentManager.instance().addListener(m_recInvListener);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Tied to the view lifecycle owner, so the badge updates stop when the view is destroyed.
        m_viewModel.observeOrderCount(getViewLifecycleOwner(), (Observer<String>) counter -> updateOrderCountBadge(counter));
        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the selected page's code name. setCurrentPage, exitFromSearch and
                // orderSubmitSnackbarAction read it back.
                PersistentConfig.instance.setValreDexTabName(pagesAdapterOf(ValreDexFragment.this).pageAt(position).codeName());
                super.onPageSelected(position);
            }
        });
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("cylerel.MANAGE_ITEMS_SAVED"), (c, intent) -> {
            // requireNonNull throws if the broadcast has no extras. Only the orders/trades storage
            // key triggers a page refresh and a badge update.
            String storageKey = Objects.requireNonNull(intent.getExtras()).getString("cylerel.MANAGE_ITEMS_SAVED_STORAGE_KEY");
            if ("ORDERS_TRADES_PAGES".equals(storageKey)) {
                m_adapter.refreshPages();
                updateOrderCountBadge(m_viewModel.orderCount());
                return null;
            }
            return null;
        }));
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("cylerel.PRIVACY_MODE_EXCEPTION"), (c, intent) -> {
            // Shows the title helper for the selected tab, using the cached fragment that
            // createFragment returns at that tab's position for the current filter state.
            ActivityTitleHelper.Companion.forTitle(selectedTab().title()).show(m_adapter.createFragment(selectedTab().position(filterApplied())), m_coordinator);
            return null;
        }));
        // Every layout pass checks the subscription's invalidated flag, so a pending IB Key
        // rebuild happens on the next layout.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> invalidateIbKeyPagesIfNeeded());
    }

    /**
     * Clears every filter and the contract and search keys, resubscribes trades, leaves search,
     * and then resets the title to the default text. It always reports the action as handled.
     */
    public boolean orderSubmitSnackbarAction() {
        resetFilter();
        if (ValreDexPageType.byCodeName(PersistentConfig.instance.getValreDexTabName()) == ValreDexPageType.ORDERS) {
            filterOrders();
        }
        filterChanged(false);
        tradesFragment().resubscribe();
        getArguments().remove("cylerel.activity.conidExchange");
        getArguments().remove("cylerel.selectcontract.local_search_text");
        exitFromSearch();
        setTwsToolbarTitle(null);
        return true;
    }

    /**
     * Created on first use with this fragment's arguments and creator activity, and its
     * subscription is started at once.
     */
    public OrdersFragment ordersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new PortfolioOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
            m_ordersFragment.creatorActivity(creatorActivity());
            m_ordersFragment.getOrCreateSubscription();
        }
        return m_ordersFragment;
    }

    public boolean processTradeLaunchpadClick(ValreDexPageType type) {
        // Uses the cached page list the pager is showing, and switches to the tab without
        // animation when it is present.
        List pages = ValreDexPagesAdapter.currentPagesOf(m_adapter);
        int position = pages.indexOf(type);
        if (position != -1) {
            m_pager.setCurrentItem(position, false);
            return true;
        }
        return true;
    }

    @Override
    public boolean reconfigureIfNeeded(FragmentActivity activity, Bundle newArgs) {
        Bundle currentArgs = getArguments();
        if (ValreDexArguments.hasLocalSearchText(currentArgs)) {
            exitFromSearch();
            setArguments(newArgs);
            setCurrentPage();
            return true;
        }
        ValreDexPageType orderedTab = ValreDexArguments.getDestinationTab(newArgs);
        if (orderedTab == ValreDexPageType.DIRECT_DEBITS) {
            if (isPagePresent(orderedTab)) {
                invalidateIbKeyPages();
                setCurrentPage(orderedTab);
                return true;
            }
            activity.startActivity(new ValreDexIntentBuilder(orderedTab).setOpenInRoot(false).setTransparent(false).build(activity));
            return true;
        }
        return false;
    }

    public TwsRecurringInvestmentFragment recurringFragment() {
        if (m_recurringFragment == null) {
            m_recurringFragment = new TwsRecurringInvestmentFragment();
            m_recurringFragment.setArguments(getArguments());
            m_recurringFragment.creatorActivity(creatorActivity());
            m_recurringFragment.getOrCreateSubscription();
        }
        return m_recurringFragment;
    }

    /**
     * Clears the orders filter and contract, the trades filter and the recurring filter. The IB
     * Key pages keep their state.
     */
    public void resetFilter() {
        ordersFragment().filter(null, true);
        ordersFragment().changeConidEx(null);
        tradesFragment().resetFilter();
        recurringFragment().filter(null, true);
    }

    public ValreDexPageType selectedTab() {
        // Throws if the pager's position is outside the cached page list.
        return m_adapter.pageAt(m_pager.getCurrentItem());
    }

    /**
     * Stored for IB Key fragments created later, and forwarded now to a direct-debits fragment
     * that already exists.
     */
    public void setConfigBtn(View configBtn) {
        m_configBtn = configBtn;
        IbKeyDdHostFragment ibKeyDdHostFragment = m_directDebitsFragment;
        if (ibKeyDdHostFragment != null) {
            ibKeyDdHostFragment.setConfigBtn(configBtn);
        }
    }

    @Override
    public boolean setFilter(TradeFilter filter, boolean isOnExpandedPath) {
        boolean changedOrders = ordersFragment().filter(filter, isOnExpandedPath);
        boolean changedTrades = tradesFragment().filter(filter, isOnExpandedPath);
        // The non-short-circuit | makes sure all three children receive the filter even after one
        // reports a change. The result is true if any of them changed.
        return changedOrders | changedTrades | recurringFragment().filter(filter, isOnExpandedPath);
    }

    @Override
    public boolean startSearch(Activity ctx) {
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) ordersFragment()).onValreDexGlobalSearchEntered();
        }
        // The chosen contract comes back to onActivityResultGuarded under SEARCH_CONTRACT.
        Intent intent = SelectContractIntents.createLocalSearchIntent(ctx, ResourceStrings.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES), LightweightSearcher.SearchMode.ORDERS_AND_TRADES);
        ctx.startActivityForResult(intent, RequestCodes.SEARCH_CONTRACT);
        return true;
    }

    public boolean supportsWideScreen() {
        return false;
    }

    public BaseTradesFragment tradesFragment() {
        if (m_tradesFragment == null) {
            // The feature flag is checked once, when the trades child is first created.
            m_tradesFragment = FeaturesHelper.instance().isUnlimitedTradesEnabled() ? new UnlimitedTradesFragment() : new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
            m_tradesFragment.creatorActivity(creatorActivity());
            m_tradesFragment.getOrCreateSubscription();
        }
        return m_tradesFragment;
    }

    public TransactionsContainerFragment transactionsFragment() {
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            m_transactionsFragment.creatorActivity(creatorActivity());
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    @Override
    public ValreDexSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The extra args are ignored. This subscription's invalidated flag drives
        // invalidateIbKeyPagesIfNeeded.
        return new ValreDexSubscription(key);
    }
}
