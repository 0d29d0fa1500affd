/*
 * Hosts portfolio tabs in a ViewPager2 with a tab layout, a collapsing app bar and an account
 * chooser, and builds the page-config menu from the current page's own items plus Manage Metrics
 * and Manage Tabs actions. On each page selection, PageChangeListener clears 'New!' badges,
 * persists activity extra data and the selected tab symbol, and requests unsubscribes for
 * positions or options pages. The nested Subscription outlives the views. Between bind and unbind
 * it listens on the portfolio event bus and refreshes the Orders tab counter on the UI thread.
 * From construction until destroy it also holds a local receiver that raises a flag when the tab
 * editor closes, and the next layout change of the view consumes that flag to rebuild the tabs and
 * the navigation menu.
 */
package cylerel.activity.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import app.broker.AppServices;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import util.StringUtils;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.navmenu.NavigationMenu;
import cylerel.activity.navmenu.NavigationMenuItems;
import cylerel.activity.portfolio.edit.PortfolioPagesEditActivity;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.CounterBadgeTextView;
import cylerel.shared.ui.component.AccountChoicerView;
import cylerel.shared.ui.component.AccountChooser;
import cylerel.shared.util.BaseUIUtil;
import cylerel.ui.manageitems.ManageItemsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import screen.ActivityUtils;

import org.json.JSONException;

import portfolio.PortfolioEventBus;
import portfolio.PortfolioListener;
import portfolio.PortfolioUpdates;

import utils.TwsLocalBroadcastObserver;

/**
 * Implements page container for Portfolio Activity
 */
public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.Subscription> {


    /**
     * Created lazily by setAccountChooser and paused or resumed with the fragment; it stays null
     * until the view has been created.
     */
    protected AccountChooser m_accountChooser;
    private AppBarLayout m_appBarLayout;
    /**
     * One-shot flag: when set, the next page selection skips saving its symbol as the selected tab
     * and clears the flag.
     */
    private boolean m_skipTabSave;
    /**
     * A single instance, handed out by createPageChangeListener each time it is asked for a
     * callback.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new PageChangeListener();
    @Override
    public Subscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new Subscription(key);
    }

    /**
     * Static accessors that act on the given fragment's flag; PageChangeListener calls them with
     * its outer instance.
     */
    public static boolean isSkipTabSave(final PortfolioContainerFragment fragment) {
        return fragment.m_skipTabSave;
    }
    public static void setSkipTabSave(final PortfolioContainerFragment fragment, final boolean skipTabSave) {
        fragment.m_skipTabSave = skipTabSave;
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // While the editor-closed flag is pending, the tabs are about to be rebuilt, so the
            // selection is ignored entirely: no badge change, no persistence and no unsubscribe
            // request.
            if (getOrCreateSubscription().getTabsRefreshFlag().get())
                return;
            final PageAdapter adapter = pageAdapter();
            if (adapter != null) {
                // Clearing the badge and then notifying that item makes the adapter rebind the
                // page, so the badge disappears from view.
                if (adapter.hasNewBadge(position)) {
                    adapter.hideNewBadge(position); // hide the 'New!' badge
                    adapter.notifyItemChanged(position);
                }
            } else {
                logger().err(".PageChangeListener.onPageSelected Error: pager adapter is absent");
            }
            final AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null) {
                // Extra data is stored on every handled selection, even when the tab-name save
                // below is skipped.
                settings.setActivityExtra(extraDataForPersistent());
            } else {
                logger().err(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
            }

            // For example, after setSkipTabSave(true) the next selection persists no tab name and
            // resets the flag, so the selection after it is saved normally.
            if (isSkipTabSave(PortfolioContainerFragment.this)) {
                setSkipTabSave(PortfolioContainerFragment.this, false);
            } else {
                try {
                    // save the page symbol as selected tab name
                    final PortfolioPages page = pageForPosition(position);
                    final String pageKey = page.symbol();
                    PersistentConfig.instance.setPortfolioSelectedTabName(pageKey);
                    // Runs for the newly selected page; a broadcast goes out only when that page
                    // is POSITIONS or OPTIONS.
                    requestUnsubscribe(page);
                } catch (ArrayIndexOutOfBoundsException e) {
                    logger().err(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
                }
            }
        }

        /**
         * Sends a local broadcast that carries the page symbol as the requester; any other page
         * sends nothing.
         */
        public final void requestUnsubscribe(PortfolioPages page) {
            if (page == PortfolioPages.POSITIONS || page == PortfolioPages.OPTIONS) {
                final Intent unsubscribeIntent = new Intent("UNSUBSCRIBE_REQUESTED");
                unsubscribeIntent.putExtra("UNSUBSCRIBE_REQUESTER", page.symbol());
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(unsubscribeIntent);
            }
        }
    }

    private void openTabsEditPage() {
        // When no activity is returned, the tabs editor is simply not opened.
        final Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(PortfolioPagesEditActivity.createStartIntent(activity));
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Without both pager and adapter the current page cannot be determined, so an empty list
        // is returned after logging.
        final ViewPager2 pager = pager();
        final PageAdapter adapter = pageAdapter();
        if (adapter == null || (pager == null)) {
            logger().err(".configItemsList can't build list of items. pager: " + pager + " pagerAdapter: " + adapter);
            return new ArrayList<>();
        }

        final List<PageConfigContext> items = new ArrayList<>();
        // In demo mode the common activity items lead the list; otherwise a portfolio header item
        // comes first, but only when a portfolio fragment exists.
        if (Control.isDemoMode()) {
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                ActivityUtils.addConfigItems(activity, items, true);
                ActivityUtils.addExtraConfigItems(activity, items);
            }
        } else {
            final BasePortfolioFragment portfolioFragment = portfolioFragment();
            if (portfolioFragment != null)
                items.add(new PageConfigContext(R.layout.portfolio_config_header_item, new PortfolioOrdersConfigActions(portfolioFragment), "PortfolioConfigHeader"));
        }
        // insertIndex starts right after these leading items, so by default the manage actions sit
        // just before the current page's own items.
        int insertIndex = items.size();
        items.addAll(adapter.getConfigItems(pager.getCurrentItem()));

        // The manage actions are considered only when the system enables more than one page.
        if (PortfolioPages.systemEnabledPages().count() > 1L) {
            final Optional<PageConfigContext> editColumnsItem = items.stream().filter(c -> "EditColumns".equals(c.getKey())).findFirst();
            if (editColumnsItem.isPresent()) {
                final int editColumnsItemIndex = items.indexOf(editColumnsItem.get());
                // Inserts go just after EditColumns; -1 means EditColumns is the last item and the
                // actions are appended. For example, with 5 items and EditColumns at index 2,
                // insertIndex becomes 3; with EditColumns at index 4 it becomes -1.
                insertIndex = editColumnsItemIndex < items.size() - 1? editColumnsItemIndex + 1 : -1;
            }

            final Optional<PageConfigContext> manageMetricsItemOpt = items.stream().filter(c -> "ManageMetrics".equals(c.getKey())).findFirst();
            // This fallback item is built even when a ManageMetrics entry already exists, but it
            // is added only when performAdd is true. Its action opens the metrics order and
            // visibility manager on the top activity and then closes the config dialog.
            final PageConfigContext manageMetricsItem = manageMetricsItemOpt.orElse(new PageConfigContext(R.string.RIBBON_MANAGE_METRICS, PageConfigContext.PageConfigType.ACTION, () -> {
                final Activity activity = AppServices.getTopActivity();
                if (activity != null) {
                    ManageItemsActivity.start(
                            activity,
                            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY",
                            true);
                    dismissPageConfigurationDialog();
                }
            }, null, "ManageMetrics", R.drawable.ic_settings));
            // Manage Metrics is added only when the totals ribbon reports visible, with null
            // counting as hidden, and the page did not already supply the item.
            final boolean performAdd = Boolean.TRUE.equals(PortfolioTotalsManager.INSTANCE.isVisible()) && !manageMetricsItemOpt.isPresent();

            final Optional<PageConfigContext> manageTabsItemOpt = items.stream().filter(c -> "ManageTabs".equals(c.getKey())).findFirst();
            // Without an existing ManageTabs item, both actions go at insertIndex with metrics
            // first. For example, insertIndex 3 puts metrics at 3 and tabs at 4. With insertIndex
            // -1 both are appended in the same order.
            if (!manageTabsItemOpt.isPresent()) {
                final PageConfigContext editTabsItem = new PageConfigContext(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION, this::openTabsEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs);
                if (insertIndex > -1) {
                    if (performAdd)
                        items.add(insertIndex, manageMetricsItem);
                    items.add(performAdd ? insertIndex + 1 : insertIndex, editTabsItem);
                } else {
                    if (performAdd)
                        items.add(manageMetricsItem);
                    items.add(editTabsItem);
                }
            } else if (performAdd) {
                // Inserting at one less than ManageTabs' index places metrics before the item that
                // preceded ManageTabs. For example, with ManageTabs at 5, metrics goes to 4, the
                // old item 4 moves to 5 and ManageTabs moves to 6. The index is clamped at 0.
                items.add(Math.max(0, items.indexOf(manageTabsItemOpt.get()) - 1), manageMetricsItem);
            }
        }

        return items;
    }



    @Override
    public boolean configItemsPresent() {
        final ViewPager2 pager = pager();
        final BasePortfolioContainerFragment<Subscription>.PageAdapter adapter = pageAdapter();
        if (adapter == null || (pager == null)) {
            // Without pager or adapter the answer falls back to the extended-logging setting
            // instead of the page's own config state.
            return PersistentConfig.instance.isExtendedLog();
        }
        return adapter.hasConfigItems(pager.getCurrentItem());
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        final ViewPager2 pager = pager();
        final BasePortfolioContainerFragment<Subscription>.PageAdapter adapter = pageAdapter();
        if (adapter == null || (pager == null)) {
            logger().err(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
            return super.supportsBottomSheetConfigMenu();
        }
        return adapter.supportsBottomSheetConfigMenu(pager.getCurrentItem());
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // Each tab inflates a custom layout. Title, content description, 'New!' badge visibility
        // and counter text all come from the adapter for that position, and nothing is set when
        // the adapter is null.
        return (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            final PageAdapter adapter = pageAdapter();
            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
                tab.setContentDescription(adapter.getPageContentDescription(position));
                final View view = tab.getCustomView();
                if (view != null) {
                    BaseUIUtil.setVisibility(view.findViewById(R.id.new_badge), adapter.hasNewBadge(position));
                    // uninitialized counter. counters for total number of orders
                    // will be set through Subscription.updateOrders()
                    final TextView counterTw = view.findViewById(R.id.counter);
                    if (counterTw != null)
                        counterTw.setText(adapter.getCounterText(position));
                }
            }
        };
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_container;
    }

    @Override
    public String loggerName() {
        return "PortfolioContainerFragment";
    }
    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.pause();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        if (m_accountChooser != null)
            m_accountChooser.resume();
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
        super.onViewCreatedGuarded(view, bundle);

        m_appBarLayout = view.findViewById(R.id.appBarLayout);

        // On recreation from saved state the app bar is re-expanded, unless a PIN is required.
        if (bundle != null && !Control.getInstance().pinRequired().isEnabled()) {
            m_appBarLayout.setExpanded(true);
        }

        // Added to the view's lifecycle, so this handling follows the view rather than the
        // fragment; both actions expand the app bar.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
            Arrays.asList("cylerel.SCROLL_UP_ACTION", "cylerel.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"),
            (context, intent) -> {

                String action = intent.getAction();
                if (action.equals("cylerel.SCROLL_UP_ACTION")) {
                    ViewPager2 pager = pager();
                    if (pager != null) {
                        Fragment fragment = fragmentForPosition(pager.getCurrentItem());
                        // Web-backed pages get an unanimated expansion, while other pages animate
                        // it.
                        if (fragment instanceof BaseContainerForWebAppWithAccountSelector || fragment instanceof WebDrivenFragment) {
                            m_appBarLayout.setExpanded(true, false);
                        } else {
                            m_appBarLayout.setExpanded(true);
                        }
                    }
                } else if (action.equals("cylerel.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")) {
                    // expand the app bar without animation
                    m_appBarLayout.setExpanded(true, false);
                }

                // The handler is a Kotlin function type, so it must return Unit.
                return Unit.INSTANCE;
            }
        ));
        setAccountChooser();
        // Every layout pass checks the editor-closed flag, so the tabs are rebuilt on the first
        // layout after the editor closes.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> refreshTabsIfNeeded());
    }

    public void refreshTabsIfNeeded() {
        // getAndSet(false) consumes the flag atomically, so one editor close triggers at most one
        // rebuild even when several layout passes follow.
        if (getOrCreateSubscription().getTabsRefreshFlag().getAndSet(false)) {
            initTabs(requireView(), true);
            final FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                // Tab changes also affect navigation menu entries; when no drawer is found, the
                // menu items provider is refreshed instead.
                final NavigationMenu navigationMenu = ((BaseActivity)activity).navigationDrawer();
                if (navigationMenu != null) {
                    navigationMenu.updateMenuItems();
                } else {
                    NavigationMenuItems.Provider.refresh(activity, true);
                    logger().warning(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
                }
            } else {
                logger().err(".refreshTabs.onReceive can't update navigation menu. Activity missed");
            }
        }
    }

    public AccountChoicerView setAccountChooser() {
        final ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        // The chooser is created once per fragment; later calls only look up the spinner. The
        // result is null when acc_spinner is not an AccountChoicerView.
        if(m_accountChooser == null) {
            // made in its container's context: the app bar's dark theme gives it light text
            m_accountChooser = AccountChooser.create(accountSelectorContainer.getContext());
            m_accountChooser.setCompactMode(false);
            m_accountChooser.attachTo(accountSelectorContainer);
        }
        final View accountSelector = findViewById(R.id.acc_spinner);
        return accountSelector instanceof AccountChoicerView? (AccountChoicerView)accountSelector : null;
    }


    /**
     * Final portfolio container data holder and broadcast signals processor
     */
    public static class Subscription extends BasePortfolioContainerFragment.ContainerSubscriptionBase {

        /**
         * Set by editorClosedReceiver and consumed by refreshTabsIfNeeded; while it is true,
         * page-selection handling is suppressed.
         */
        public final AtomicBoolean tabsRefreshFlag;
        public final BroadcastReceiver editorClosedReceiver;
        /**
         * Both callbacks hop to the UI thread before touching the tab counter. An account change
         * clears the count by passing a null update.
         */
        public PortfolioListener portfolioListener = new PortfolioListener() {
            @Override
            public void onAccountChanged(final String account) {
                BaseTwsPlatform.runOnUiThread( () -> clearOrders() );
            }

            @Override
            public void onUpdate(final PortfolioUpdates.Update update) {
                BaseTwsPlatform.runOnUiThread( () -> applyUpdate(update) );
            }

            private void clearOrders() {
                updateOrders(Subscription.this, null);
            }

            private void applyUpdate(final PortfolioUpdates.Update update) {
                updateOrders(Subscription.this, update);
            }
        };
        public Subscription(SubscriptionKey key) {
            super(key);
            this.tabsRefreshFlag = new AtomicBoolean(false);
            this.editorClosedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (StringUtils.areEqual(intent.getAction(), "PortfolioPagesEditorClosed")) {
                        tabsRefreshFlag.set(true);
                    }
                }
            };
            // Registered at construction and unregistered only in destroy, so editor-close events
            // are still recorded while the subscription is unbound.
            LocalBroadcastManager.getInstance(
                    TwsApp.getInstance().getApplicationContext()
            ).registerReceiver(editorClosedReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
        }

        @Override
        public String loggerName() {
            return "PortfolioContainerSubscription";
        }

        @Override
        public void bind(final ActivityFeatures features) {
            super.bind(features);
            // The listener is active between bind and unbind; unbind removes it before delegating
            // up, the reverse of the order used here.
            PortfolioEventBus.instance().addListener(portfolioListener);
        }

        public final void updateOrdersBadge(final PortfolioUpdates.Update update) {
            // fragment could be not initialized yet or closed. Nothing to update
            final ActivityFeatures uiActivity = owner();
            // Returns early when no owner is attached or its activity is unavailable, so a closed
            // or not-yet-created fragment is left alone.
            if (uiActivity == null || uiActivity.getActivityIfSafe() == null)
                return;

            if (!(uiActivity instanceof PortfolioContainerFragment))
                return;
            final PortfolioContainerFragment container = (PortfolioContainerFragment) uiActivity;
            // The page count is stored before the adapter check, so it is kept even when the tab
            // view cannot be updated right now.
            if (update != null) {
                PortfolioPages.ORDERS.count(update.ordersCount());
            } else {
                PortfolioPages.ORDERS.count(null);
            }
            if (container.pageAdapter() == null) {
                return;
            }

            final TabLayout tabs = container.tabs();
            final int posOrdersTab = pagePosition(PortfolioPages.ORDERS.symbol());
            // -1 means the Orders tab is not shown. A null update clears the stored count and
            // the tab text is taken from the cleared page count.
            if (posOrdersTab != -1 && tabs != null) {
                final TabLayout.Tab tab = tabs.getTabAt(posOrdersTab);
                if (tab != null) {
                    final View tabCustomView = tab.getCustomView();
                    if (tabCustomView != null) {
                        final CharSequence counter = update != null
                                ? BaseUIUtil.formatCounter(update.ordersCount())
                                : container.pageAdapter().getCounterText(posOrdersTab);
                        final CounterBadgeTextView counterTw = tabCustomView.findViewById(R.id.counter);
                        counterTw.setText(counter);
                    }
                }
            }
        }

        @Override
        public void unbind(final ActivityFeatures features) {
            PortfolioEventBus.instance().removeListener(portfolioListener);
            super.unbind(features);
        }

        @Override
        public void destroy(final ActivityFeatures features) {
            LocalBroadcastManager.getInstance(
                    TwsApp.getInstance().getApplicationContext()
            ).unregisterReceiver(editorClosedReceiver);
            super.destroy(features);
        }

        /**
         * Called from event handler to update count value in Orders tab title
         * @param update update with total number of orders
         */
        public static void updateOrders(final Subscription sub, final PortfolioUpdates.Update update) {
            // Static entry point used by the portfolio listener; it forwards the update, or null
            // for a clear, to the instance method.
            sub.updateOrdersBadge(update);
        }

        public AtomicBoolean getTabsRefreshFlag() {
            return tabsRefreshFlag;
        }
    }
}
