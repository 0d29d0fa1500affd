/*
 * Shows an abstract watchlist screen in which each quotes page is a tab and also a table inside a
 * swipeable flipper, with one QuotesAdapter per page held in a PageViewHolder. The page list and
 * the current page index live in the subscription's pageTracker, and both the tabs and the
 * QuotePageSwiper read from it. The fragment has a set order of steps. onViewCreatedGuarded
 * releases any old swiper and builds the tabs. The first onResumeGuarded after that attaches the
 * row listener and creates the swiper. Every page move goes through gotoPageWithCallback, where
 * onBeforeChange freezes the outgoing page and onAfterChange stores the new index, loads and
 * subscribes the incoming page and selects its tab. Results from editing screens and dialogs mark
 * the tracker updated, and refreshIfNeeded then rebuilds the tabs and the swiper and resubscribes.
 */
package cylerel.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.ccpcloud.NameInputFilter;
import cylerel.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import cylerel.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.activity.quotes.edit.QuoteTabEditActivity;
import cylerel.activity.selectcontract.LightweightSearcher;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.AnimationDebug;
import cylerel.shared.ui.component.VerticalEllipsisForConfig;
import expander.ExpanderData;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.ListItemDecoration;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.ui.tooltip.TooltipFactory;
import cylerel.shared.ui.tooltip.TooltipType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.InputValidator;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.SelectContractIntents;

import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import screen.ActivityUtils;

import app.login.AccountSubscriptionKeys;
import app.broker.AppServices;
import app.broker.DialogFactory;
import clarificationui.ClarificationView;
import columns.WebAppColumnsArgs;
import app.contract.ConidExchange;
import contractdetails.ContractDetailsData;
import conid.ConidKey;
import scanner.ScannerIntents;
import scanner.ScanParams;

import dialogs.BaseTwsDialog;

import util.StringUtils;

import utils.ClientIdentity;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;
import utils.TwsLocalBroadcastObserver;

import quotes.ChainRequest;
import quotes.IQuotesAdapter;
import quotes.QuotesAdapterBase;
import quotes.QuotesPage;
import quotes.QuotesRow;
import scannercore.QuotesFragment;
import quotes.RowListener;
import utils.QuotesAdapter;

/**
 * Generic over the subscription type T. The fragment reaches its data through quotesSubscription()
 * and getSubscription(), and keeps no page list or current index of its own.
 */
public abstract class BaseRegularQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> {
    /**
     * Preloading every page is allowed only when the row count over all pages is at most this
     * value. For example, 1200 rows across pages leaves onlyCurrentPage true, while 800 rows lets
     * all pages populate.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;
    /**
     * Delay in milliseconds between two steps of the loading dots. showProgressBar also waits this
     * long before the first step.
     */
    private static final int ANIMATION_DELAY = 300;
    /**
     * Bundle key for the string resource id used as the rename dialog title. When the key is
     * missing, the title falls back to RENAME_WATCHLIST.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";
    private View m_loadingLayout;
    private TextView m_loadingSign;
    /**
     * Null until displayImportDialogIfNeeded runs, then holds its answer. onAttachGuarded shows
     * the watchlist library tooltip only when this is exactly false, so the null state shows
     * nothing.
     */
    private Boolean m_needsCcpCloudImport;
    /**
     * Captured when the add page dialog is created. The validator reads and clears it on each
     * save.
     */
    private EditText m_pageNameEditor;
    /**
     * Captured when the rename dialog is created. onPrepareDialog fills it before each showing, so
     * the dialog must be created before it is prepared.
     */
    private EditText m_pageRenameEditor;
    /**
     * Null after view creation until the next onResumeGuarded builds it. Some methods check for
     * null, but gotoPage, showNextPage and showPrevPage call it directly.
     */
    private QuotePageSwiper m_pageSwiper;
    private View m_quotesLayout;
    /**
     * Set in createPageIndicator. Tabs are added in the tracker's page order, so a tab's position
     * equals its page index.
     */
    private TabLayout m_tabView;
    // Animates the loading dots until the subscription has finished loading
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Grows the dots by one each step and clears them after three: "" then "." then ".."
            // then "..." then "" again. It reschedules itself only while loading is unfinished and
            // the fragment still has an activity, so the loop stops on its own.
            if (!((QuotesSubscription) getSubscription()).isLoadingFinished() && getActivity() != null) {
                CharSequence text = m_loadingSign.getText();
                int length = text.length();
                m_loadingSign.setText(length < 3 ? text + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };
    /**
     * Search text kept when searchForTicker runs before the swiper exists. searchForTickerIfNeeded
     * replays it once onResumeGuarded has built the swiper.
     */
    private CharSequence m_toSearchFor = null;

    public BaseRegularQuotesFragment() {
        if (Control.isDebugMode()) {
            LogUtils.logDebug("BaseQuotesFragment()");
        }
    }

    /**
     * The swiper picks a forward, backward or unanimated move by comparing pageIndex with the
     * tracker's current index.
     */
    public void gotoPage(int pageIndex) {
        m_pageSwiper.gotoPage2(pageIndex);
    }

    @Override
    public QuotePageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public PageSwiper.PageControlHolder createPageViewHolder(QuotesAdapterBase adapter) {
        View view = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView list = (OneWayScrollPaceableRecyclerView) view.findViewById(R.id.quotes_list);
        return new PageViewHolder((QuotesAdapter) adapter, view, list);
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotesPage page, boolean isActive) {
        return new RegularQuotesAdapter(this, page, isActive, m_tableRowListener, quotesSubscription(), layoutType());
    }

    public void gotoPage(int pageIndex, Runnable runnable) {
        m_pageSwiper.gotoPageWithCallback(pageIndex, runnable);
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderData data) {
        QuotesAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            currentAdapter.updateExpandedRowData(data);
        }
    }

    /**
     * Adds one tab per tracker page without selecting it, then in a message posted to the tab view
     * selects either the current page or an index requested through the fragment arguments. For
     * example, with a requested index of 2 and four tabs, tab 2 is selected. With only two tabs
     * the bound check fails and nothing is selected.
     */
    private void initTabs() {
        for (QuotesPage page : (List<QuotesPage>) pageTracker().pages()) {
            String pageName = pageTracker().pageName(page);
            TabLayout tabView = this.m_tabView;
            tabView.addTab(tabView.newTab().setText(pageName), false);
        }
        // Runs after this method returns, so the selection happens after all tabs have been added.
        this.m_tabView.post(() -> {
            int currentPageIndex = currentPageIndex();
            Bundle arguments = getArguments();
            int requestedIndex;
            if (arguments != null) {
                requestedIndex = arguments.getInt("cylerel.form.quotes.id_or_name", -1);
            } else {
                requestedIndex = -1;
            }
            // The requested index is removed from the arguments once used, so later rebuilds such
            // as refreshIfNeeded do not jump back to it. It is also ignored while
            // ignoreInitialTabIndex() is set.
            if (requestedIndex > -1 && !ignoreInitialTabIndex()) {
                arguments.remove("cylerel.form.quotes.id_or_name");
                LogUtils.logInfo(String.format("intent instruction to select %s Tab", Integer.valueOf(requestedIndex)));
                currentPageIndex = requestedIndex;
            }
            if (m_tabView.getTabCount() > currentPageIndex) {
                m_tabView.getTabAt(currentPageIndex).select();
            }
        });
    }

    /**
     * Rebuilds the tabs, then selects the current page's tab once more right away. initTabs only
     * selects it in a posted message.
     */
    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    /**
     * Turns column layout syncing on and forces the next subscription to resubscribe. It then
     * reruns the resume path, which, with a swiper already built, restores scroll, refreshes rows
     * and resumes the swiper.
     */
    private void onCreateDialogSyncOn() {
        PersistentConfig.instance.setSyncColumnsLayout(true);
        quotesSubscription().setForceResubscribe(true);
        onResumeGuarded();
    }

    /**
     * Same sequence as onCreateDialogSyncOn, but stores false for column layout syncing.
     */
    private void onCreateDialogSyncOff() {
        PersistentConfig.instance.setSyncColumnsLayout(false);
        quotesSubscription().setForceResubscribe(true);
        onResumeGuarded();
    }

    /**
     * Expects a current page adapter. The adapter is unsubscribed at once, while reloading
     * columns, forcing a table relayout and notifying the change run in a later message on the
     * calling thread's looper.
     */
    private void onColumnsEdited() {
        QuotesAdapter adapter = getCurrentAdapter();
        adapter.unsubscribe(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.reloadColumns();
                PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
                RecyclerView view;
                if (currPageControlHolder != null) {
                    view = currPageControlHolder.recyclerView();
                } else {
                    view = null;
                }
                if (view != null) {
                    ((FixedColumnTableLayoutManager) view.getLayoutManager()).setForceLayout(true);
                }
                adapter.notifyChange();
            }
        });
    }

    /**
     * Builds the add page dialog. The validator trims the name, for example "  Tech " becomes
     * "Tech". It rejects an empty or already used name with a snackbar, and otherwise adds the
     * page, rebuilds tabs and pages, and moves to index 0. It returns true in every branch and
     * clears the editor after each attempt.
     */
    private Dialog onCreateAddPageDialog(int dialogId) {
        InputValidator validator = input -> {
            String pageName = m_pageNameEditor.getText().toString().trim();
            FragmentActivity activity = getActivity();
            if (StringUtils.isEmpty(pageName)) {
                BaseUIUtil.showSnackBar(activity, getView(),
                        ResourceStrings.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                return true;
            }
            ChainRequest tracker = pageTracker();
            if (tracker.canAddPage(pageName)) {
                tracker.addPage(pageName);
                registerPage();
                // The page list was just rebuilt by registerPage, so navigation targets index 0 of
                // the new list.
                m_pageSwiper.gotoPage2(0);
                BaseActivity.updateIconsVisibility(activity);
            } else {
                BaseUIUtil.showSnackBar(activity, getView(), ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED), false);
            }
            m_pageNameEditor.getText().clear();
            return true;
        };
        InputValidator.DialogInputHolder holder = ActivityUtils.createInputDialog(R.layout.page_add_dialog, activity(),
                dialogId, ResourceStrings.getString(R.string.NAME_YOUR_WATCHLIST),
                ResourceStrings.getString(R.string.WATCHLIST_NAME), ResourceStrings.getString(R.string.SAVE),
                ResourceStrings.getString(R.string.SAVE), validator);
        // When the dialog closes, for any reason, the tab of the current page is selected again,
        // provided that tab exists.
        holder.getDialog().setOnDismissListener(dialog -> {
            if (m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).select();
            }
        });
        (m_pageNameEditor = holder.getInput()).setFilters(new InputFilter[]{new NameInputFilter(getActivity())});
        return holder.getDialog();
    }

    /**
     * Builds the rename dialog. Unlike the add page validator, this one returns false when
     * canRenamePage rejects the trimmed name, after showing a long toast.
     */
    private Dialog onCreateRenamePageDialog(int dialogId, Bundle bundle) {
        InputValidator validator = input -> {
            String pageName = m_pageRenameEditor.getText().toString().trim();
            boolean nameAvailable = pageTracker().canRenamePage(pageName);
            boolean accepted = true;
            if (nameAvailable) {
                renamePage(pageName);
            } else {
                // A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, 1).show();
                accepted = false;
            }
            return accepted;
        };
        // A caller can replace the title by putting a string resource id under RENAME_PAGE_TITLE.
        int titleId = bundle != null && bundle.containsKey(RENAME_PAGE_TITLE)
                ? bundle.getInt(RENAME_PAGE_TITLE) : R.string.RENAME_WATCHLIST;
        InputValidator.DialogInputHolder holder = ActivityUtils.createInputDialog(R.layout.page_add_dialog, activity(),
                dialogId, ResourceStrings.getString(titleId), ResourceStrings.getString(R.string.WATCHLIST_NAME),
                ResourceStrings.getString(R.string.SAVE), ResourceStrings.getString(R.string.SAVE), validator);
        (m_pageRenameEditor = holder.getInput()).setFilters(new InputFilter[]{new NameInputFilter(getActivity())});
        return holder.getDialog();
    }

    /**
     * Posts to the UI thread. It reloads the tracker, marks it updated without forcing a
     * resubscribe, and lets refreshIfNeeded rebuild tabs and pages. Passing true makes initTabs
     * ignore any argument-requested tab.
     */
    private void onTabsEdited() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageTracker().reload(false);
                quotesSubscription().setPageTrackerUpdated(true);
                quotesSubscription().setForceResubscribe(false);
                refreshIfNeeded(true);
            }
        });
    }

    /**
     * Tabs must be cleared first because initTabs only appends. Without removeAllTabs every page
     * would appear twice after the pages are recreated.
     */
    private void registerPage() {
        this.m_tabView.removeAllTabs();
        this.m_pageSwiper.createPages();
        initTabsAndUpdateIndicators();
    }

    /**
     * Empty names are ignored. Only the current tab's text changes, so the tabs are not rebuilt.
     */
    private void renamePage(String pageName) {
        if (!StringUtils.isEmpty(pageName)) {
            pageTracker().renameCurrentPage(pageName);
            TabLayout tabView = this.m_tabView;
            if (tabView != null && tabView.getTabCount() > currentPageIndex()) {
                this.m_tabView.getTabAt(currentPageIndex()).setText(pageName);
            }
        }
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public void addContractToNewPage(ChainRequest tracker, ContractDetailsData[] contracts, int pageIndex, int addMode) {
        if (pageIndex == -1) {
            tracker.addEmptyPage();
            registerPage();
            pageIndex = 0;
        }
        pageSwiper().gotoPageWithCallback(pageIndex, new Runnable() {
            @Override
            public void run() {
                addContracts(contracts, addMode);
                VerticalEllipsisForConfig.showHidePageConfigurationIcon(getActivity().getWindow().getDecorView(),
                        DialogFactory.hasConfigItems(getActivity()));
            }
        });
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void addOrRemoveFabPlaceHolder() {
    }

    @Override
    public void addRowClicked() {
        QuotesPage page = pageTracker().currentPage();
        if (page.allowsAddingRows()) {
            if (!page.isPredefined()
                    && (!page.rows().isEmpty() || ((QuotesSubscription) getSubscription()).allowsEmptyPageAdd())) {
                onAddQuote();
            } else if (page.isPredefined()) {
                copyCurrentPage();
            }
        }
    }

    /**
     * Returns a new empty list on every call.
     */
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public void contractRowClicked(QuotesRow currentRow, QuotesAdapter adapter, int position) {
        if (currentRow.isExpandable() && !currentRow.isExpanded()) {
            if (!currentRow.isExpanded()) {
                adapter.toggleRow(position);
            }
        } else {
            Record record = currentRow.getRecord();
            if (record == null) {
                LogUtils.logError("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
                return;
            }
            ((QuotesSubscription) getSubscription()).checkAndRun(getActivity(), record,
                    () -> openContractDetails(adapter, currentRow, includeAllContractsInQd()));
        }
    }

    /**
     * Copies the current page through ChainRequest. On success the page copy flag is cleared on
     * the subscription returned by AccountSubscriptionKeys, and onTabsEdited rebuilds the tabs.
     * Errors appear in a snackbar.
     */
    public void copyCurrentPage() {
        ChainRequest.copyPage(pageTracker().currentPage(), new ResultCallback() {
            @Override
            public void onError(String message) {
                BaseUIUtil.showSnackBar(getActivity(), getView(), message, false);
            }

            @Override
            public void onSuccess(Object result) {
                QuotesSubscription subscription = AccountSubscriptionKeys.currentQuotesSubscription();
                if (subscription != null) {
                    subscription.setPageCopyInProgress(false);
                }
                onTabsEdited();
            }
        });
    }

    /**
     * Looks up the tab view, fills it and listens for selections. The listener moves the swiper
     * only when the tapped position differs from the current index. This is why
     * updatePageIndicator can select a tab after a page change without starting another move.
     */
    public void createPageIndicator() {
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();
        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position != currentPageIndex()) {
                    m_pageSwiper.gotoPage2(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        updatePageIndicator();
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().currentPageIndex();
    }

    /**
     * Checks the three import reasons in order: a pending S3 confirmation, which uses no bundle,
     * then reserved ids, which open the USER library tab, then imported region defaults, which
     * open the SYSTEM tab. Any match shows dialog 141. The result is also stored in
     * m_needsCcpCloudImport for onAttachGuarded.
     */
    public boolean displayImportDialogIfNeeded() {
        boolean needImport = false;
        QuotesSubscription quotesSubscription = (QuotesSubscription) getOrCreateSubscription();
        boolean askConfirmS3Import = quotesSubscription.askConfirmS3Import();
        LogUtils.logWithFlag("displayImportDialogIfNeeded() allowCloud=" + Control.instance().features().allowCloud()
                + "; askConfirmS3import=" + askConfirmS3Import, true);
        Bundle bundle = null;
        if (askConfirmS3Import) {
            LogUtils.logWithFlag("displayImportDialogIfNeeded.needS3Import", true);
            needImport = true;
        } else if (quotesSubscription.reservedIdsFound()) {
            LogUtils.logInfo("displayImportDialogIfNeeded.reservedIdsFound");
            bundle = new Bundle();
            bundle.putSerializable("cylerel.activity.ccp_cloud.watchlist.tab",
                    WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        } else if (quotesSubscription.regionDefaultWatchlistsImported()) {
            LogUtils.logInfo("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            bundle = new Bundle();
            bundle.putSerializable("cylerel.activity.ccp_cloud.watchlist.tab",
                    WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }
        LogUtils.logWithFlag("displayImportDialogIfNeeded:needImport=" + needImport, true);
        if (needImport) {
            showDialog(141, bundle);
        }
        return m_needsCcpCloudImport = needImport;
    }

    /**
     * Wraps the first count keys of rows in ContractDetailsData, so count must not exceed
     * rows.size(). The searched ticker is also passed as the page name extra of the results
     * screen.
     */
    public void displaySearchResultsActivity(String ticker, List<ConidKey> rows, int count) {
        Intent intent = new Intent(getContext(), QuotesSearchActivity.class);
        ContractDetailsData[] contracts = new ContractDetailsData[count];
        for (int i = 0; i < count; i++) {
            ConidKey key = rows.get(i);
            contracts[i] = new ContractDetailsData(key);
        }
        intent.putExtra("cylerel.quotes.contracts", contracts);
        intent.putExtra("cylerel.quotes.pageName", ticker);
        behaviour().launchSearchResults(intent);
    }

    /**
     * Collapses every row before expanding the one matching rowConidEx, so at most one row ends up
     * expanded by this call. An empty id does nothing.
     */
    public void expandRow(String rowConidEx, boolean scrollToRow) {
        if (StringUtils.isNotEmpty(rowConidEx)) {
            QuotesAdapter adapter = getCurrentAdapter();
            adapter.collapseRows();
            adapter.expandRow(rowConidEx, -1);
            if (scrollToRow && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finds where the expanded row sits among the displayed rows and, when
                        // both the row and a page holder exist, posts the scroll to the list so it
                        // runs in a later message.
                        List rows = adapter.displayedRows();
                        QuotesRow expandedRow = (QuotesRow) adapter.expandedRow();
                        if (rows != null && expandedRow != null) {
                            int indexOf = rows.indexOf(expandedRow);
                            PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
                            if (indexOf >= 0 && currPageControlHolder != null) {
                                OneWayScrollPaceableRecyclerView view = currPageControlHolder.recyclerView();
                                view.post(() -> view.scrollToRow(indexOf));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public PageSwiper.PageControlHolder getCurrPageControlHolder() {
        PageSwiper pageSwiper = this.m_pageSwiper;
        return pageSwiper != null ? pageSwiper.currentPageHolder() : null;
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        QuotePageSwiper pageSwiper = this.m_pageSwiper;
        QuotesAdapter adapter = null;
        if (pageSwiper != null) {
            PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
            if (currPageControlHolder != null) {
                adapter = (QuotesAdapter) currPageControlHolder.adapter();
            }
        }
        return adapter;
    }

    @Override
    public IQuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    /**
     * A page name the tracker does not know (index -1) is ignored.
     */
    public void goToPage(String pageName) {
        int pageIndex = pageTracker().pageIndex(pageName);
        if (pageIndex != -1) {
            gotoPage(pageIndex);
        }
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the tab view up again by id instead of using m_tabView, so it also works before
     * createPageIndicator has run.
     */
    public void hideTabs() {
        ((TabLayout) findViewById(R.id.tabs)).setVisibility(View.GONE);
    }

    /**
     * False while no swiper exists. onListItemClick uses this to drop taps during a page
     * transition.
     */
    public boolean isAnimationRunning() {
        PageSwiper pageSwiper = this.m_pageSwiper;
        return pageSwiper != null && pageSwiper.isAnimationRunning();
    }

    @Override
    public String layoutType() {
        return "WATCHLIST";
    }

    /**
     * pageNames and rowConids are parallel arrays, and each rowConids entry must be a String array
     * of conids for the page at the same position. Each conid is looked up among the current
     * adapter's data rows and added to the target page. Unknown page names and empty conid lists
     * are skipped.
     */
    public void moveQuoteRows(String[] pageNames, Object[] rowConids) {
        QuotesAdapter currentAdapter = getCurrentAdapter();
        for (int i = 0; i < pageNames.length; i++) {
            String pageName = pageNames[i];
            String[] conids = (String[]) rowConids[i];
            int pageIndex = pageTracker().pageIndex(pageName);
            if (conids.length > 0 && pageIndex >= 0) {
                QuotesPage page = pageTracker().pageAt(pageIndex);
                for (String conid : conids) {
                    ConidKey rowByConidFromRows = BaseQuotesFragment.getRowByConidFromRows(currentAdapter.getDataRows(), conid);
                    // A row that ChainRequest.containsRow reports as already on the target page is
                    // logged and skipped. A row missing from the current adapter is also skipped,
                    // except in debug builds.
                    if (rowByConidFromRows == null && !ClientIdentity.getInstance().isDebugBuild()
                            || ChainRequest.containsRow(page, rowByConidFromRows)) {
                        LogUtils.logError("onSymbolsEdited: Failed to add symbol to page " + conid);
                    } else {
                        ChainRequest.addRow(page, rowByConidFromRows);
                    }
                }
            }
        }
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent intent) {
        // The search runs only for a successful ticker search that returned text.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SEARCH_TICKER && intent != null) {
            // The selected text from the local search screen arrives under this extra. A result
            // without it starts no search.
            String stringExtra = intent.getStringExtra("cylerel.selectcontract.local_search_text");
            if (stringExtra != null) {
                searchForTicker(stringExtra);
            }
        }
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.EDIT_SYMBOLS && intent != null) {
                onSymbolsEdited(intent);
            } else if (requestCode == RequestCodes.EDIT_COLUMNS) {
                onColumnsEdited();
            } else if (requestCode == RequestCodes.EDIT_TABS) {
                onTabsEdited();
            } else {
                super.onActivityResultInt(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        Boolean needsCcpCloudImport = this.m_needsCcpCloudImport;
        if (needsCcpCloudImport != null && !needsCcpCloudImport) {
            Tooltip tooltip = TooltipFactory.getInstance().createTooltip(context, TooltipType.WATCHLIST_LIBRARY, 8388661);
            View view = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) getActivity()).showTooltip(tooltip, view);
        }
    }

    /**
     * Opens the column chooser for the current page's name and this fragment's layout type, so a
     * current adapter must exist.
     */
    public void onColumnsConfigure(BaseActivity activity) {
        WebAppColumnsChooserActivity.startActivityForResult(activity,
                WebAppColumnsArgs.createQuotesArgs(getCurrentAdapter().pageName(), layoutType()));
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle bundle, Activity activity) {
        if (dialogId != 5) {
            if (dialogId != 80) {
                if (dialogId != 103) {
                    if (dialogId != 141) {
                        if (dialogId != 202) {
                            return super.onCreateDialog(dialogId, bundle, activity);
                        }
                        return BaseUIUtil.createConfirmDialog(getContext(),
                                ResourceStrings.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION), R.string.UNSYNC_COLUMNS,
                                R.string.CANCEL, this::onCreateDialogSyncOff, null,
                                ResourceStrings.getString(R.string.UNSYNC_COLUMNS) + "?");
                    }
                    // A missing tab means the question comes from the S3 confirmation path of
                    // displayImportDialogIfNeeded. A present tab means the user is sent to that
                    // library tab.
                    final WatchlistToCcpStorageMgr.LibraryTab libraryTab =
                            bundle != null && bundle.containsKey("cylerel.activity.ccp_cloud.watchlist.tab")
                                    ? (WatchlistToCcpStorageMgr.LibraryTab) bundle.getSerializable("cylerel.activity.ccp_cloud.watchlist.tab")
                                    : null;
                    LogUtils.logWithFlag("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab,
                            true);
                    // The SYSTEM tab uses the predefined lists message with its placeholder
                    // replaced. Every other case, null included, uses the generic import question.
                    String message = libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM
                            ? ResourceStrings.getStringReplaced(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS,
                            "${mobileTws}") : ResourceStrings.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                    // The dialog cannot be cancelled, so one of the two buttons always runs and
                    // WatchlistToCcpStorageMgr.onImportDialogAnswered is called exactly once.
                    return BaseUIUtil.createAlertBuilder(activity).setMessage(message)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtils.logInfo("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                    if (libraryTab == null) {
                                        quotesSubscription().onS3ImportConfirmed(true);
                                    } else {
                                        openWatchlistLibrary(libraryTab);
                                    }
                                    WatchlistToCcpStorageMgr.onImportDialogAnswered();
                                }
                            }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtils.logInfo("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                    WatchlistToCcpStorageMgr.onImportDialogAnswered();
                                    // Only the S3 path reports the refusal to the subscription.
                                    // After a refusal, startup continues on the host activity when
                                    // it is a BaseActivity.
                                    if (libraryTab == null) {
                                        quotesSubscription().onS3ImportConfirmed(false);
                                    }
                                    if (activity instanceof BaseActivity) {
                                        ((BaseActivity) activity).baseLogic().continueStartup((BaseActivity) activity);
                                    }
                                }
                            }).setCancelable(false).create();
                }
                return onCreateAddPageDialog(dialogId);
            }
            return BaseUIUtil.createConfirmDialog(getContext(), "", R.string.SYNC_COLUMNS, R.string.CANCEL,
                    this::onCreateDialogSyncOn, null, ResourceStrings.getString(R.string.SYNC_COLUMNS) + "?");
        }
        return onCreateRenamePageDialog(dialogId, bundle);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.quotes_new, parent, false);
        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = (TextView) view.findViewById(R.id.loading_sign);
        view.findViewById(R.id.add_tab_text).setOnClickListener(clicked -> {
            ChainRequest tracker = pageTracker();
            if (tracker != null) {
                if (tracker.pageCount() < pageNumberLimit()) {
                    showDialog(103);
                } else {
                    BaseUIUtil.showSnackBar(getActivity(), getView(),
                            ResourceStrings.getStringFormatted(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                                    Integer.toString(pageNumberLimit())), false);
                    m_pageSwiper.gotoPage2(currentPageIndex());
                }
            }
        });
        return view;
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        if (isAnimationRunning()) {
            LogUtils.logDebug("animation is running - do nothing on list item click");
            return;
        }
        super.onListItemClick(position, adapter);
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
        if (dialogId != 5) {
            if (dialogId != 80) {
                return false;
            }
            ((BaseTwsDialog) dialog).setDescription(ResourceStrings.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
            return true;
        }
        ChainRequest tracker = pageTracker();
        if (tracker != null) {
            QuotesPage page = tracker.currentPage();
            String pageName;
            if (page != null) {
                pageName = tracker.pageName(page);
            } else {
                pageName = "";
            }
            if (pageName.length() > 32) {
                pageName = pageName.substring(0, 32);
            }
            this.m_pageRenameEditor.setText(pageName);
            if (StringUtils.isNotEmpty(pageName)) {
                EditText renameEditor = this.m_pageRenameEditor;
                renameEditor.setSelection(0, renameEditor.getText().length());
            }
        }
        return true;
    }

    @Override
    public void onResumeGuarded() {
        // The swiper is built on the first resume after each view creation; later resumes reuse it. The row listener
        // lives on the subscription, so a fragment recreated with an existing subscription
        // re-attaches that listener instead of making a new one.
        if (m_pageSwiper == null) {
            if (!quotesSubscription().hasRowListener()) {
                m_tableRowListener = new EditModeListener(this);
                quotesSubscription().setRowListener(m_tableRowListener);
            } else {
                (m_tableRowListener = quotesSubscription().rowListener()).attach(this);
            }
            // Preloading all pages needs both the PageSwiper setting and a total row count at or
            // below the threshold. Otherwise only the current page is populated.
            boolean preloadEnabled = PageSwiper.isPreloadEnabled();
            boolean onlyCurrentPage = true;
            if (preloadEnabled) {
                int itemCount = pageTracker().totalItemCount();
                if (itemCount > ALL_PAGES_ITEMS_COUNT_THRESHOLD) {
                    LogUtils.logWithFlag(String.format("QuotesActivity populating only one current page since all pages items %s > %s",
                            Integer.valueOf(itemCount), Integer.valueOf(ALL_PAGES_ITEMS_COUNT_THRESHOLD)), true);
                } else {
                    onlyCurrentPage = false;
                }
            } else {
                LogUtils.logWithFlag("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }
            // The flipper comes from the current view, which is why the swiper is built on resume,
            // after onViewCreatedGuarded.
            m_pageSwiper = new QuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper), onlyCurrentPage);
            // Replays a search that arrived before the swiper existed.
            searchForTickerIfNeeded();
        }
        // After the superclass resumes, scroll position and rows are restored and the swiper
        // resumes. This expects a current adapter to exist.
        super.onResumeGuarded();
        restoreCurrentPage();
        getCurrentAdapter().refreshRows();
        m_pageSwiper.resume();
    }

    /**
     * With no intent or extras nothing happens. Otherwise rows listed for other pages are moved
     * first, then modified pages are reported, and data availability is checked last.
     */
    public void onSymbolsEdited(Intent intent) {
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }
        if (extras != null) {
            if (extras.containsKey("cylerel.form.quotes.quotesOtherPageList")) {
                String[] pageNames = extras.getStringArray("cylerel.form.quotes.quotesOtherPageList");
                Object[] rowConids = (Object[]) extras.getSerializable("cylerel.form.quotes.quotesOtherPageListValues");
                if (rowConids != null && rowConids.length > 0) {
                    moveQuoteRows(pageNames, rowConids);
                }
            }
            String[] modifiedPages = extras.getStringArray("cylerel.form.quotes.quotesPageContentModified");
            if (modifiedPages != null) {
                onPageContentChanged(modifiedPages);
            }
            checkDataAvailability();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) {
        super.onViewCreatedGuarded(view, bundle);
        // A swiper left from an earlier view is released so the next resume builds one for this view.
        if (m_pageSwiper != null) {
            for (PageSwiper.PageControlHolder holder : (List<PageSwiper.PageControlHolder>) m_pageSwiper.pageHolders()) {
                ((QuotesAdapter) holder.adapter()).unsubscribe(false);
                holder.release();
            }
            m_pageSwiper = null;
        }
        // Tabs are built from the tracker before any swiper exists. They stay disabled until
        // onAfterChange re-enables them on the first page change.
        createPageIndicator();
        if (getCurrPageControlHolder() == null) {
            m_tabView.setEnabled(false);
        }
        // The scroll-up listener is registered on the view lifecycle owner, so each view creation
        // adds one tied to that view. It acts only when a current page list exists.
        getViewLifecycleOwner().getLifecycle()
                .addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("cylerel.SCROLL_UP_ACTION"),
                        (Function2<Context, Intent, Unit>) (context, intent) -> {
                            PageSwiper pageSwiper = this.m_pageSwiper;
                            if (pageSwiper != null && pageSwiper.currentPageHolder() != null) {
                                OneWayScrollPaceableRecyclerView list = pageSwiper.currentPageHolder().recyclerView();
                                if (list != null) {
                                    list.smoothScrollToPosition(-10);
                                }
                            }
                            return Unit.INSTANCE;
                        }));
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    public void openTabEditPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            QuoteTabEditActivity.openTabEditPage(activity);
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        LogUtils.logInfo(" openWatchlistLibrary:" + libraryTab);
        hideProgressBar();
        refreshIfNeeded(false);
        Activity activityIfSafe = getActivityIfSafe();
        if (activityIfSafe == null) {
            activityIfSafe = AppServices.getTopActivity();
        }
        if (activityIfSafe != null) {
            activityIfSafe.startActivity(WatchlistLibraryWebAppActivity.createIntent(activityIfSafe,
                    WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION, libraryTab));
        } else {
            LogUtils.logInfo("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    /**
     * Defaults to ChainRequest.MAX_PAGES; the add tab check compares the page count against this
     * value.
     */
    public int pageNumberLimit() {
        return ChainRequest.MAX_PAGES;
    }

    @Override
    public ChainRequest pageTracker() {
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    @Override
    public void refreshIfNeeded(boolean ignoreTabIndex) {
        QuotesSubscription subscription = quotesSubscription();
        boolean pageTrackerUpdated = subscription.isPageTrackerUpdated();
        QuotesRow.log("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + pageTrackerUpdated);
        if (pageTrackerUpdated) {
            m_tabView.removeAllTabs();
            subscription.setPageTrackerUpdated(false);
            QuotesRow.log(" page or pages was changed - refresh pageSwiper view");
            subscription.unsubscribe();
            subscription.setSelectedRow(null);
            m_pageSwiper.refreshView();
            subscription.subscribe();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(ignoreTabIndex);
            initTabsAndUpdateIndicators();
        }
    }

    @Override
    public int resolveIndex(PageSwiper.PageKey target) {
        return target == PageSwiper.PageKey.NEXT ? currentPageIndex() + 1
                : target == PageSwiper.PageKey.PREVIOUS ? currentPageIndex() - 1
                : target == null ? currentPageIndex() : target.index();
    }

    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
        if (currPageControlHolder != null) {
            getCurrentAdapter().restoreScrollPosition(currPageControlHolder.recyclerView());
        }
    }

    @Override
    public void scrollToRowInt(QuotesAdapter adapter, int position, ConidKey key) {
        QuotesRow row = (QuotesRow) adapter.rowAt(position);
        if (row.isExpandable()) {
            expandRow(row.conidKey().conidEx(), false);
        }
    }

    /**
     * Matches the upper-cased, trimmed text as a prefix of each row's symbol, then company name,
     * then description, across all pages. Matches are deduplicated by conidExchange. For example,
     * "aap" becomes "AAP" and matches symbol "AAPL". No match shows a toast, one match goes to its
     * page and expands it, and several open the results screen.
     */
    public void searchForTicker(CharSequence toSearchFor) {
        if (m_pageSwiper != null) {
            String trimmed = toSearchFor.toString().trim();
            if (trimmed.length() == 0) {
                return;
            }
            String ticker = trimmed.toUpperCase();
            List<ConidKey> found = new ArrayList<>();
            List<ConidExchange> foundExchanges = new ArrayList<>();
            List pages = pageTracker().pages();
            int pageCount = pages.size();
            int foundPageIndex = -1;
            String foundConidEx = null;
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                List rows = ((QuotesPage) pages.get(pageIndex)).rows();
                int rowCount = rows.size();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    ConidKey key = (ConidKey) rows.get(rowIndex);
                    String symbol = key.symbol();
                    boolean matches;
                    if (StringUtils.isNotEmpty(symbol) && symbol.toUpperCase().startsWith(ticker)) {
                        matches = true;
                    } else {
                        matches = false;
                    }
                    if (!matches) {
                        matches = StringUtils.notNull(key.companyName()).toUpperCase().startsWith(ticker);
                    }
                    if (!matches) {
                        matches = StringUtils.notNull(key.description()).toUpperCase().startsWith(ticker);
                    }
                    if (matches) {
                        ConidExchange exchange = key.conidExchange();
                        // A contract on several pages is counted once. Since only new contracts
                        // update foundPageIndex, a single match goes to the first page holding it.
                        if (!foundExchanges.contains(exchange)) {
                            found.add(key);
                            foundExchanges.add(exchange);
                            ConidExchange conidExchange = key.conidExchange();
                            foundConidEx = conidExchange != null ? conidExchange.toConidEx() : null;
                            foundPageIndex = pageIndex;
                        }
                    }
                }
            }
            int foundCount = found.size();
            if (foundCount == 0) {
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(getContext(), ResourceStrings.getString(R.string.NO_TICKERS_FOUND), 0).show();
            } else if (foundCount == 1) {
                String conidEx = foundConidEx;
                gotoPage(foundPageIndex, new Runnable() {
                    @Override
                    public void run() {
                        expandRow(conidEx, true);
                    }
                });
            } else {
                displaySearchResultsActivity(ticker, found, foundCount);
            }
            // A search that ran clears the pending text, so onResumeGuarded does not repeat it.
            this.m_toSearchFor = null;
        } else {
            // pages are not ready yet: search again once the page swiper is created
            this.m_toSearchFor = toSearchFor;
        }
    }

    /**
     * Called from onResumeGuarded right after the swiper is built. It does nothing when no search
     * is pending.
     */
    public void searchForTickerIfNeeded() {
        CharSequence toSearchFor = this.m_toSearchFor;
        if (toSearchFor != null) {
            searchForTicker(toSearchFor);
        }
    }

    @Override
    public void setActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Control.isDebugMode()) {
            LogUtils.logDebug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode
                    + "; data=" + intent);
        }
        if (requestCode == RequestCodes.EDIT_COLUMNS) {
            quotesSubscription().setPageTrackerUpdated(true);
        } else if (requestCode == RequestCodes.SCANNER) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                ScanParams scannerRequest = ScannerIntents.getScannerRequest(intent);
                quotesSubscription().applyScanner(scannerRequest);
            } else if (resultCode == Activity.RESULT_CANCELED && intent != null) {
                String stringExtra = intent.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showSnackBar(getActivity(), ((BaseActivity) getActivity()).contentView(), stringExtra, false);
            }
        }
        super.setActivityResult(requestCode, resultCode, intent);
    }

    public void showNextPage() {
        // Expects the swiper to exist; the PageSwiper implementation decides what happens past the
        // last page.
        this.m_pageSwiper.showNext();
    }

    public void showPrevPage() {
        // Expects the swiper to exist, like showNextPage.
        this.m_pageSwiper.showPrevious();
    }

    @Override
    public void showProgressBar() {
        this.m_loadingLayout.setVisibility(View.VISIBLE);
        this.m_quotesLayout.setVisibility(View.GONE);
        this.m_loadingSign.postDelayed(this.m_loadingRunnable, ANIMATION_DELAY);
    }

    /**
     * The chosen text comes back through onActivityResultDelayed under SEARCH_TICKER and is then
     * searched across all pages. This method always returns true.
     */
    public boolean startSearch(Activity activity) {
        startActivityForResult(SelectContractIntents.createLocalSearchIntent(activity,
                ResourceStrings.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST), LightweightSearcher.SearchMode.WATCHLIST),
                RequestCodes.SEARCH_TICKER);
        return true;
    }

    /**
     * Selects the tab of the current index when it exists. Because the tab listener ignores a
     * selection equal to the current index, this never triggers navigation.
     */
    public void updatePageIndicator() {
        int currentPageIndex = currentPageIndex();
        TabLayout tabView = this.m_tabView;
        if (tabView != null && tabView.getTabCount() > currentPageIndex) {
            this.m_tabView.getTabAt(currentPageIndex).select();
        }
    }

    /**
     * Inner swiper that reads the fragment's tracker for page bounds and the current index. Its
     * change hooks move scrolling, updates and subscriptions from the outgoing page to the
     * incoming one.
     */
    public class QuotePageSwiper extends PageSwiper {
        /**
         * Set in onBeforeChange only when AnimationDebug is on, and used to log elapsed
         * milliseconds.
         */
        public long animationStartTime;

        public QuotePageSwiper(BaseQuotesFragment<?> host, ViewFlipper flipper, boolean onlyCurrentPage) {
            super(host, flipper, onlyCurrentPage);
        }

        /**
         * Subscribes the current page again using the same delayed-or-immediate rule as a page
         * change.
         */
        public void refreshCurrentPage() {
            PageSwiper.PageControlHolder holder = currentPageHolder();
            if (holder != null) {
                applyPageSubscription((QuotesAdapter) holder.adapter());
            }
        }

        /**
         * An adapter that reports a delayed subscription subscribes 600 ms later through a message
         * posted on the current page's list. Without a current holder, no subscription is posted.
         * Other adapters subscribe at once.
         */
        public final void applyPageSubscription(QuotesAdapter adapter) {
            if (adapter.isSubscriptionDelayed()) {
                PageSwiper.PageControlHolder holder = m_pageSwiper.currentPageHolder();
                if (holder != null) {
                    holder.recyclerView().postDelayed(() -> adapter.subscribe(), 600L);
                }
            } else {
                adapter.subscribeNow();
            }
        }

        public void gotoPage2(int pageIndex) {
            gotoPageWithCallback(pageIndex, null);
        }

        /**
         * The direction comes from comparing the target with the tracker's index. With current
         * index 1, target 3 goes forward, 0 goes backward, and 1 moves without animation. Each
         * path passes the callback on.
         */
        public void gotoPageWithCallback(int pageIndex, Runnable runnable) {
            PageSwiper.PageKey target = new PageSwiper.PageKey(pageIndex);
            int currentPageIndex = BaseRegularQuotesFragment.this.currentPageIndex();
            if (pageIndex > currentPageIndex) {
                gotoForward(target, runnable);
            } else if (pageIndex < currentPageIndex) {
                gotoBackward(target, runnable);
            } else {
                LogUtils.logInfo("QuotePageSwiper.gotoPage() no page change animation required");
                gotoWithoutAnimation(target, runnable);
            }
        }

        /**
         * Asks every page holder, the current one included, to force-unsubscribe. onAfterChange
         * then subscribes the current page, so only that page is left subscribed.
         */
        public final void unsubscribeOtherPages() {
            for (PageSwiper.PageControlHolder holder : (List<PageSwiper.PageControlHolder>) pageHolders()) {
                QuotesAdapter adapter = (QuotesAdapter) holder.adapter();
                if (adapter.forceUnsubscribe(false)) {
                    QuotesRow.log("page " + adapter.pageName() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        public void onAnimationStarted() {
            if (AnimationDebug.enabled) {
                LogUtils.logError("animationStarted in " + (System.nanoTime() - animationStartTime) / 1E06 + " ms");
                AnimationDebug.mark("animationStarted");
            }
        }

        @Override
        public void onPageScrolled(View view) {
            if (AnimationDebug.enabled) {
                AnimationDebug.log("onAfterChange+");
            }
        }

        @Override
        public boolean hasPreviousPage() {
            return BaseRegularQuotesFragment.this.pageTracker() != null
                    && BaseRegularQuotesFragment.this.pageTracker().hasPreviousPage();
        }

        @Override
        public boolean hasNextPage() {
            return BaseRegularQuotesFragment.this.pageTracker() != null
                    && BaseRegularQuotesFragment.this.pageTracker().hasNextPage();
        }

        @Override
        public void onAfterChange(PageSwiper.PageKey target) {
            m_tabView.setEnabled(true);
            int resolveIndex = BaseRegularQuotesFragment.this.resolveIndex(target);
            BaseRegularQuotesFragment.this.pageTracker().setCurrentPageIndex(resolveIndex);
            PageSwiper.PageControlHolder holder = currentPageHolder();
            if (holder == null) {
                // Pages are created on demand when the new index has no holder yet.
                createPages();
                holder = currentPageHolder();
            }
            QuotesAdapter adapter = (QuotesAdapter) holder.adapter();
            if (BaseRegularQuotesFragment.this instanceof QuotesFragment) {
                QuotesRow.log("onAfterChange.currentAdapter.loadPage:" + adapter.pageName());
            }
            adapter.loadPage(adapter.pageName());
            adapter.setRowClickListener(BaseRegularQuotesFragment.this.m_tableRowListener);
            unsubscribeOtherPages();
            adapter.reloadColumns();
            BaseRegularQuotesFragment.this.updatePageIndicator();
            BaseRegularQuotesFragment.this.checkDataAvailability();
            OneWayScrollPaceableRecyclerView view = holder.recyclerView();
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
            // Scrolling was turned off in onBeforeChange, and the saved position is restored only
            // after it is turned back on.
            layoutManager.setScrollEnabled(true);
            adapter.restoreScrollPosition(view);
            layoutManager.setForceLayout(false);
            applyPageSubscription(adapter);
            BaseRegularQuotesFragment.this.quotesSubscription().onPageChanged();
            if (AnimationDebug.enabled) {
                LogUtils.logError("animationFinished in " + (System.nanoTime() - animationStartTime) / 1E06 + " ms");
            }
            // Removes the activity dialog with id 82 after every page change.
            BaseRegularQuotesFragment.this.getActivity().removeDialog(82);
        }

        @Override
        public void onBeforeChange(PageSwiper.PageKey target) {
            if (AnimationDebug.enabled) {
                AnimationDebug.log("onBeforeChange");
                animationStartTime = System.nanoTime();
            }
            ChainRequest tracker = BaseRegularQuotesFragment.this.pageTracker();
            if (tracker != null) {
                PageSwiper.PageControlHolder holder = currentPageHolder();
                if (holder != null) {
                    QuotesAdapter adapter = (QuotesAdapter) holder.adapter();
                    QuotesRow.log("QuotePageSwiper.onBeforeChange page index "
                            + BaseRegularQuotesFragment.this.resolveIndex(target) + "; currentPageIndex:"
                            + tracker.currentPageIndex() + "; page:" + adapter.pageName() + "; isSubscribed="
                            + adapter.isSubscribed());
                    adapter.saveScrollPosition(holder.recyclerView());
                    adapter.stopUpdates();
                    adapter.clearRowCache();
                    ((FixedColumnTableLayoutManager) holder.recyclerView().getLayoutManager()).setScrollEnabled(false);
                }
            } else {
                LogUtils.logWarning("onBeforeChange with no current page");
            }
        }

        @Override
        public void refreshView() {
            super.refreshView();
            int pageIndex = BaseRegularQuotesFragment.this.pageTracker().currentPageIndex();
            LogUtils.logInfo("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            gotoPage2(pageIndex);
        }
    }

    /**
     * Adapter for each watchlist page that differs from its parent only by supplying
     * FakeRowViewHolder for the fake row.
     */
    public class RegularQuotesAdapter extends QuotesPageAdapter {
        public RegularQuotesAdapter(ActivityFeatures features, QuotesPage page, boolean isActive,
                                    RowListener listener, QuotesSubscription subscription, String layoutType) {
            super(features, page, isActive, listener, subscription, layoutType);
        }

        @Override
        public RecyclerView.ViewHolder createFakeRowViewHolder(View view) {
            return new FakeRowViewHolder(view);
        }
    }

    /**
     * Holder that connects one page's list to the fragment: decoration, horizontal scroll, row
     * clicks and visible-row tracking. release removes the listeners added here so a dropped page
     * no longer calls back into the fragment.
     */
    public class PageViewHolder extends PageSwiper.PageControlHolder {
        public final OneWayScrollPaceableRecyclerView recyclerView;
        public final BaseQuotesFragment.VisibleRowsScrollListener scrollListener;

        public PageViewHolder(QuotesAdapter adapter, View view, OneWayScrollPaceableRecyclerView list) {
            super(view, list, adapter);
            recyclerView = list;
            list.addItemDecoration(new ListItemDecoration(BaseRegularQuotesFragment.this.getContext()));
            // A null item animator turns off RecyclerView's change animations for quote updates.
            list.setItemAnimator(null);
            list.setHScrollListener(scrolled -> onHScroll(scrolled));
            list.setOnRowClickListener(BaseRegularQuotesFragment.this.m_listItemClick);
            scrollListener = BaseRegularQuotesFragment.this.new VisibleRowsScrollListener();
            list.addOnScrollListener(scrollListener);
            // Stores the list as the page view's tag.
            view.setTag(list);
        }

        @Override
        public void release() {
            super.release();
            OneWayScrollPaceableRecyclerView view = recyclerView();
            view.setHScrollListener(null);
            view.setOnRowClickListener(null);
            view.removeOnScrollListener(scrollListener);
        }

        @Override
        public void activate() {
            // Refreshes visible-row tracking right away when a page becomes active, without
            // waiting for a scroll.
            super.activate();
            scrollListener.updateVisibleRows(recyclerView, true);
        }

        @Override
        public void updateVisibleRows() {
            scrollListener.updateVisibleRows(recyclerView, true);
        }

        /**
         * Passes whether the table scrolled horizontally to the fragment's swiper.
         */
        public final void onHScroll(boolean scrolled) {
            BaseRegularQuotesFragment.this.pageSwiper().onHorizontalScroll(scrolled);
        }
    }

    /**
     * Holder for the fake row. When the gfis feature is off it hides the gfis and FAB placeholder
     * views, and logs an error for each view the layout lacks.
     */
    public class FakeRowViewHolder extends QuotesAdapter.ViewHolder {
        public final ClarificationView clarificationView = new ClarificationView(itemView, -1);

        public FakeRowViewHolder(View view) {
            super(view);
            if (!Control.instance().features().gfisEnabled()) {
                View gfisView = view.findViewById(R.id.gfis);
                View fabPlaceholder = view.findViewById(R.id.fab_placeholder);
                if (gfisView != null) {
                    gfisView.setVisibility(View.GONE);
                } else {
                    LogUtils.logError("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceholder != null) {
                    fabPlaceholder.setVisibility(View.GONE);
                } else {
                    LogUtils.logError("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        @Override
        public void refresh() {
            List clarifications = ((QuotesSubscription) BaseRegularQuotesFragment.this.getSubscription()).clarifications();
            if (!clarifications.isEmpty()) {
                clarificationView.show(clarifications, ContractClarificationOrigin.CONTRACT);
            }
        }
    }
}
