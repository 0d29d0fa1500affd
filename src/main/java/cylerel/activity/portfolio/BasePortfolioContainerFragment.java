package cylerel.activity.portfolio;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;

/**
 * The portfolio screen's page container: the pages the user keeps visible (PortfolioPages, in the
 * user's order) in a ViewPager2 with tabs. The page shown first is the one last selected (its
 * symbol is kept in PersistentConfig). Each page's configure menu items are the container's.
 */
public abstract class BasePortfolioContainerFragment<S extends BasePortfolioContainerFragment.ContainerSubscriptionBase>
        extends BaseFragment<S> implements PageConfigProvider {

    /** Argument of a page fragment: the symbol of its PortfolioPages page. */
    public static final String PAGE_ARG = "cylerel.portfolio.page";

    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private PageAdapter m_pageAdapter;
    private TabLayoutMediator m_mediator;
    private ViewPager2.OnPageChangeCallback m_registeredPageListener;

    /** The container's layout: it holds R.id.viewpager and R.id.tabs. */
    public abstract int layoutResId();

    /** The pages the user sees, in order: offered, and not hidden by the user. */
    public static List<PortfolioPages> visiblePages() {
        List<PortfolioPages> offered = PortfolioPages.systemEnabledPages().collect(Collectors.toList());
        List<PortfolioPages> pages = new ArrayList<>();
        PortfolioPages.userOrderedPages().forEach(p -> {
            if (Boolean.TRUE.equals(p.second) && offered.contains(p.first)) {
                pages.add(p.first);
            }
        });
        return pages;
    }

    /** The fragment shown on the page: the positions fragment, or the portfolio's orders page for the orders page. */
    public Fragment createPageFragment(PortfolioPages page) {
        Fragment fragment = page == PortfolioPages.ORDERS ? new PortfolioOrdersPageFragment() : new PortfolioFragment();
        Bundle args = new Bundle();
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        args.putString(PAGE_ARG, page.symbol());
        fragment.setArguments(args);
        return fragment;
    }

    /** The pager's pages: one fragment per visible page; a page not yet in the stored settings shows a 'New!' badge until selected. */
    public class PageAdapter extends FragmentStateAdapter {
        private final List<PortfolioPages> m_pages;
        private final Set<PortfolioPages> m_newPages = new HashSet<>();

        public PageAdapter(List<PortfolioPages> pages) {
            super(BasePortfolioContainerFragment.this);
            m_pages = pages;
            Set<String> stored = new HashSet<>();
            java.util.stream.Stream<Pair<String, Boolean>> storedPages = AppSettings.INSTANCE != null ? AppSettings.INSTANCE.getPortfolioPages() : null;
            if (storedPages != null) {
                storedPages.forEach(p -> stored.add(p.first));
                for (PortfolioPages page : pages) {
                    if (!stored.contains(page.symbol()) && page.visibilityCanBeChanged()) {
                        m_newPages.add(page);
                    }
                }
            }
        }

        @Override
        public Fragment createFragment(int position) {
            return createPageFragment(m_pages.get(position));
        }

        @Override
        public int getItemCount() {
            return m_pages.size();
        }

        /** The page at the position; ArrayIndexOutOfBoundsException when there is none. */
        public PortfolioPages pageAt(int position) {
            if (position < 0 || position >= m_pages.size()) {
                throw new ArrayIndexOutOfBoundsException(position);
            }
            return m_pages.get(position);
        }

        public int positionOf(String symbol) {
            for (int i = 0; i < m_pages.size(); i++) {
                if (m_pages.get(i).symbol().equals(symbol)) {
                    return i;
                }
            }
            return -1;
        }

        public String getPageTitle(int position) {
            return pageAt(position).title();
        }

        public String getPageContentDescription(int position) {
            return pageAt(position).title();
        }

        public boolean hasNewBadge(int position) {
            return position >= 0 && position < m_pages.size() && m_newPages.contains(m_pages.get(position));
        }

        public void hideNewBadge(int position) {
            if (position >= 0 && position < m_pages.size()) {
                m_newPages.remove(m_pages.get(position));
            }
        }

        /** The page's tab counter (the orders count), "" for none. */
        public String getCounterText(int position) {
            Integer count = position >= 0 && position < m_pages.size() ? m_pages.get(position).count() : null;
            return count != null ? BaseUIUtil.formatCounter(count) : "";
        }

        /** The configure menu items of the page's fragment (when it has a menu). */
        public List<PageConfigContext> getConfigItems(int position) {
            Fragment f = fragmentForPosition(position);
            if (f instanceof PageConfigProvider) {
                List<PageConfigContext> items = ((PageConfigProvider) f).configItemsList();
                if (items != null) {
                    return items;
                }
            }
            return new ArrayList<>();
        }

        public boolean hasConfigItems(int position) {
            Fragment f = fragmentForPosition(position);
            return f instanceof PageConfigProvider && ((PageConfigProvider) f).configItemsPresent();
        }

        /** The menu opens as a bottom sheet unless the page's own fragment says otherwise. */
        public boolean supportsBottomSheetConfigMenu(int position) {
            Fragment f = fragmentForPosition(position);
            return !(f instanceof BasePortfolioContainerFragment) || ((BasePortfolioContainerFragment) f).supportsBottomSheetConfigMenu();
        }
    }

    /** The container's subscription: it knows the fragment bound to it (owner) while bound. */
    public static class ContainerSubscriptionBase extends BaseSubscription {
        private volatile ActivityFeatures m_owner;

        public ContainerSubscriptionBase(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public void bindFragment(ActivityFeatures f) {
            super.bindFragment(f);
            bind(f);
        }

        @Override
        public void unbindFragment(ActivityFeatures f) {
            unbind(f);
            super.unbindFragment(f);
        }

        /** The container fragment is bound: it becomes the owner. */
        public void bind(ActivityFeatures features) {
            m_owner = features;
        }

        public void unbind(ActivityFeatures features) {
            if (m_owner == features) {
                m_owner = null;
            }
        }

        /** The bound container fragment, null while none is. */
        public ActivityFeatures owner() {
            return m_owner;
        }

        /** Position of the page with this symbol among the visible pages, -1 when it is not shown. */
        public int pagePosition(String symbol) {
            List<PortfolioPages> pages = visiblePages();
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).symbol().equals(symbol)) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId(), container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // the title bar's menu icon follows the page shown (configItemsPresent asks it): the pager adds the
        // pages' fragments after the screen resumed, so the icon is updated as each one comes
        getChildFragmentManager().removeFragmentOnAttachListener(m_iconsOnPageAttached);
        getChildFragmentManager().addFragmentOnAttachListener(m_iconsOnPageAttached);
        initTabs(view, false);
    }

    /** A page's fragment attached: the title bar's menu icon is updated once the view has it. */
    private final FragmentOnAttachListener m_iconsOnPageAttached = (manager, page) -> {
        View current = getView();
        if (current != null) {
            current.post(() -> cylerel.activity.base.BaseActivity.updateIconsVisibility(getActivity()));
        }
    };

    /**
     * Builds the pager and tabs for the visible pages (again, when rebuild) and shows the page last
     * selected, else the first.
     */
    public void initTabs(View root, boolean rebuild) {
        m_pager = root.findViewById(R.id.viewpager);
        m_tabs = root.findViewById(R.id.tabs);
        if (m_pager == null) {
            logger().err(".initTabs: no pager in the layout");
            return;
        }
        if (m_mediator != null) {
            m_mediator.detach();
            m_mediator = null;
        }
        if (m_registeredPageListener != null) {
            m_pager.unregisterOnPageChangeCallback(m_registeredPageListener);
            m_registeredPageListener = null;
        }
        m_pageAdapter = new PageAdapter(visiblePages());
        m_pager.setAdapter(m_pageAdapter);
        if (m_tabs != null) {
            m_mediator = new TabLayoutMediator(m_tabs, m_pager, createTabsConfigurationStrategy());
            m_mediator.attach();
        }
        int selected = m_pageAdapter.positionOf(PersistentConfig.instance.getPortfolioSelectedTabName());
        if (selected > 0) {
            m_pager.setCurrentItem(selected, false);
        }
        m_registeredPageListener = createPageChangeListener();
        if (m_registeredPageListener != null) {
            m_pager.registerOnPageChangeCallback(m_registeredPageListener);
        }
        m_pager.unregisterOnPageChangeCallback(m_iconsOnPageSelected);
        m_pager.registerOnPageChangeCallback(m_iconsOnPageSelected);
    }

    /** Another page shown: the title bar's menu icon follows it. */
    private final ViewPager2.OnPageChangeCallback m_iconsOnPageSelected = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            cylerel.activity.base.BaseActivity.updateIconsVisibility(getActivity());
        }
    };

    /** Hears the page selection; none by default. */
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return null;
    }

    /** Each tab shows its page's title by default. */
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        return (tab, position) -> {
            PageAdapter adapter = pageAdapter();
            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
            }
        };
    }

    public ViewPager2 pager() {
        return m_pager;
    }

    public TabLayout tabs() {
        return m_tabs;
    }

    public PageAdapter pageAdapter() {
        return m_pageAdapter;
    }

    /** The page at the position; ArrayIndexOutOfBoundsException when there is none. */
    public PortfolioPages pageForPosition(int position) {
        PageAdapter adapter = m_pageAdapter;
        if (adapter == null) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return adapter.pageAt(position);
    }

    /** The fragment the pager shows at the position, null before it was created. */
    public Fragment fragmentForPosition(int position) {
        PageAdapter adapter = m_pageAdapter;
        if (adapter == null || !isAdded() || position < 0 || position >= adapter.getItemCount()) {
            return null;
        }
        return getChildFragmentManager().findFragmentByTag("f" + adapter.getItemId(position));
    }

    /** The positions page's fragment when it is a portfolio table page, else null. */
    public BasePortfolioFragment portfolioFragment() {
        if (!isAdded()) {
            return null;
        }
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof BasePortfolioFragment) {
                return (BasePortfolioFragment) f;
            }
        }
        return null;
    }

    /** What is kept as the last active screen's extra (AppSettings.setActivityExtra): the symbol of the page shown. */
    public String extraDataForPersistent() {
        ViewPager2 pager = m_pager;
        PageAdapter adapter = m_pageAdapter;
        if (pager == null || adapter == null || adapter.getItemCount() == 0) {
            return null;
        }
        return adapter.pageAt(Math.min(pager.getCurrentItem(), adapter.getItemCount() - 1)).symbol();
    }

    /** The configure menu may open as a bottom sheet. */
    public boolean supportsBottomSheetConfigMenu() {
        return true;
    }
}
