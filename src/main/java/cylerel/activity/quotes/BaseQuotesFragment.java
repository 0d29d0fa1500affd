/*
 * Runs a watchlist screen that shows quote rows in a table, adds contracts picked in other
 * screens, and keeps market data subscribed only for rows near the visible part of the table.
 * Subclasses supply the pages, adapters, page swiper and page tracker, and this class drives them
 * from the fragment lifecycle. Results from started activities are held as runnables and run in
 * onResumeGuarded, or in onPostResumeGuarded for delayed results, so they act on a refreshed
 * adapter. Edits to a page go through merge, which filters and reorders rows, rebuilds the tracked
 * page and saves it. The nested scroll listener marks each row as visible or not and resubscribes
 * the rows whenever that frame changes.
 */
package cylerel.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import control.AccountUtils;
import control.ContractInfo;
import control.Control;
import control.ControlFlags;
import control.Record;

import util.StringUtils;

import cylerel.activity.base.AsyncActivityHost;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.base.FragmentMode;
import cylerel.activity.quotes.edit.QuotesPageEditActivity;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.impact.quotes.ImpactQuotesPageEditActivity;
import cylerel.shared.activity.base.ExpandedRowSubscription;
import cylerel.shared.activity.base.MdDialogCallback;
import cylerel.shared.activity.base.PendingSymbolList;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.activity.quotes.PageSwiper;
import cylerel.shared.ui.QuotesFragmentCallbacks;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.ui.table.TableListeners;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ContractUtils;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.SelectContractIntents;

import java.util.ArrayList;
import java.util.List;

import conid.ConidKey;

import quotes.ChainRequest;
import quotes.ConditionCellItem;
import quotes.QuotesAdapterBase;
import quotes.QuotesCallbacks;
import quotes.QuotesPage;
import quotes.QuotesRow;
import quotes.RowListener;
import quotes.IQuotesAdapter;

import app.login.AccountSession;
import app.login.AccountSubscriptionKeys;

import app.broker.AppServices;

import contractdetails.ContractDetailsData;

import utils.DeviceUtils;
import utils.DeviceUtils2;
import utils.ErrorDialogData;
import utils.LogUtils;

import table.TableBuilder;
import strings.ResourceStrings;
import expander.ExpanderData;
import mktdata.DataAvailabilityInfo;
import utils.QuotesAdapter;

public abstract class BaseQuotesFragment<T extends QuotesData> extends BaseFragment<T>
  implements QuotesFragmentCallbacks, MdDialogCallback, ExpandedRowSubscription.ExpandedRowListener, QuotesDataProvider, QuotesCallbacks {

  /**
   * Least number of rows subscribed beyond each edge of the visible range; half the viewport row
   * count is used instead when that is larger.
   */
  public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;
  /**
   * When set, the visible range is one row wide and one extra row is added on each side, so
   * subscription changes show up with little scrolling.
   */
  public static boolean s_simulateShortVisibleQuotesFrame;
  // market data availability dialog; null while it is not shown
  private AlertDialog m_mktDataDialog;
  /**
   * Chosen once in onCreateGuarded from the fragment mode, and used to start contract search and
   * contract details screens.
   */
  private QuotesBehaviour m_behaviour;
  /**
   * True when the fragment is recreated from saved state; passed to refreshIfNeeded on every
   * resume.
   */
  private boolean m_ignoreInitialTabIndex;
  /**
   * Set only for RESULT_OK results with request code DELAYED_RESULT, and run from
   * onPostResumeGuarded.
   */
  private Runnable m_onActivityResultRunnableDelayed;
  /**
   * Set for every other activity result and run from onResumeGuarded; a second result before
   * resume replaces the first.
   */
  private Runnable m_onActivityResultRunnable;

  // root view of the fragment, used to post layout dependent work
  private View m_rootView;

  /**
   * Symbols waiting to be reported in the market data availability dialog; saved and restored
   * across recreation under the same bundle key.
   */
  private PendingSymbolList m_dataAvailabilityStorage;
  /**
   * Cached viewport row count; 0 means not yet computed.
   */
  private int m_viewportRowsCount;

  protected final TableListeners.ItemClickListener m_listItemClick = this::onListItemClick;

  protected RowListener m_tableRowListener;

  public void ignoreInitialTabIndex(boolean ignoreInitialTabIndex) {
    m_ignoreInitialTabIndex = ignoreInitialTabIndex;
  }

  public void onAddQuote() {
    onAddQuote(null);
  }

  public boolean ignoreInitialTabIndex() {
    return m_ignoreInitialTabIndex;
  }

  /**
   * The search intent carries the current query symbol; no search starts while the fragment is
   * detached from a context.
   */
  public void onAddQuote(String currentQuerySymbol) {
    Context ctx = getContext();
    if (ctx != null) {
      m_behaviour.launchContractSearch(SelectContractIntents.createSelectContractIntent(ctx, false, null, currentQuerySymbol));
    }
  }

  /**
   * Gives the subscription from BaseFragment to callers through the QuotesDataProvider interface.
   */
  @Override
  public T quotesSubscription() {
    return getSubscription();
  }

  public BaseQuotesFragment() {
    if (Control.isDebugMode()) {
      LogUtils.logDebug("BaseQuotesFragment()");
    }
  }

  /**
   * Static accessor so the anonymous listeners below can reach the root view through the outer
   * instance.
   */
  public static View getRootView(BaseQuotesFragment quotesFragment) {
    return quotesFragment.m_rootView;
  }

  public static void scrollToItemDelayed(BaseQuotesFragment quotesFragment, ConidKey conidKey) {
    quotesFragment.delayedScrollToItem(conidKey);
  }

  /**
   * Scrolls to a newly added quote only once per subscription, guarded by the added-quote-scrolled
   * flag, and only when the activity intent carries the conidEx of that quote.
   */
  private void applyScrollToItemIfNeeded() {
    if (getActivity().getIntent().hasExtra("cylerel.quotes.addedquoteconidex") &&
            !getSubscription().isAddedQuoteScrolled()) {

      // Waits for the first global layout so the adapter rows exist before looking up the row.
      m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // The listener removes itself at once, so the lookup runs a single time.
          getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

          final String conIdEx = getActivity().getIntent().getStringExtra("cylerel.quotes.addedquoteconidex");
          final List<QuotesRow> rows = getCurrentAdapter().rows();
          final ConidKey conidKey = getRowByConidFromRows(rows, conIdEx);
          // The flag is set before the scroll is tried, so a later layout or resume does not try
          // again even if the row was not found.
          getSubscription().setAddedQuoteScrolled(true);
          if (conidKey == null && !DeviceUtils.instance().isDebugBuild()) {
            LogUtils.logError("Failed to locate scroll to item for conid!" + conIdEx);
          } else {
            scrollToItemDelayed(BaseQuotesFragment.this, conidKey);
          }
        }
      });
    }
  }

  /**
   * Scrolls one second later and only if the fragment is still attached and resumed; a key that is
   * no longer in the adapter (index -1) is ignored.
   */
  private void delayedScrollToItem(final ConidKey conidKey) {
    m_rootView.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null && isResumed()) {
          final QuotesAdapter qa = getCurrentAdapter();
          final int index = qa.indexOf(conidKey);
          if (index != -1) {
            scrollToRowInt(qa, index, conidKey);
          }
        }
      }
    }, 1000);
  }

  /**
   * Add rows leave a null entry, so each index in the returned array still matches the same index
   * in rowsList.
   */
  public static String[] getConidExchArray(List<QuotesRow> rowsList) {
    final int size = rowsList.size();
    String[] conid = new String[size];
    for (int i = 0; i < rowsList.size(); i++) {
      if (! rowsList.get(i).isAddRow()) {
        conid[i] = rowsList.get(i).conidKey().conidEx();
      }
    }
    return conid;
  }

  private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
    PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
    return  currPageControlHolder != null ? currPageControlHolder.recyclerView() : null;
  }

  /**
   * Linear search for the first equal entry; null entries are skipped and -1 means not found.
   */
  private static int getQuoteIndex(String[] m_conids, String quoteID) {
    for (int i = 0; i < m_conids.length ; i++) {
      String conId = m_conids[i];
      if (null != conId && conId.equals(quoteID)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Matches by conidEx string; returns the key of the first matching row, or null when none
   * matches.
   */
  public static ConidKey getRowByConidFromRows(List<QuotesRow> rowList, String conId) {
    for (int i = 0; i < rowList.size(); i++) {
      final ConidKey conidKey = rowList.get(i).conidKey();
      String conidStr = null;
      if (conidKey != null) {
        conidStr = conidKey.conidEx();
      }

      if (StringUtils.equals(conidStr, conId)) {
        return conidKey;
      }
    }
    return null;
  }

  /**
   * Removes the rows whose conidEx is missing from conIds and orders the rest like conIds.
   *
   * @param rows   rows to update
   * @param conIds order for sorting
   */
  private boolean merge(List<QuotesRow> rows, String[] conIds) {
    // First pass collects rows whose conidEx is absent from conIds; these are handed to the
    // subscription for removal.
    List<QuotesRow> filteredList = new ArrayList<>();
    String[] _conId = getConidExchArray(rows);
    for (int i = 0 ; i < _conId.length ; i++) {
      String id = _conId[i];
      if (null != id && getQuoteIndex(conIds, id) == -1) {
          // this id is not in the backbone array, so remove
          // the row from here
        filteredList.add(rows.get(i));
      }
    }

    getSubscription().removeRows(filteredList);

    // The conidEx array is built again after removal, so the indexes used below refer to the
    // current contents of rows.
    _conId = getConidExchArray(rows);
    final QuotesPage page = getSubscription().pageTracker().currentPage();
    // The current page is rebuilt from scratch, in the order given by conIds.
    page.clear();
    filteredList.clear();

    // Example: rows A, B, C and an add row with conIds C, A: B is removed, the page becomes C then
    // A, rows become C, A and a new add row, and true is returned. Ids in conIds that have no row
    // are skipped.
    for (String conId : conIds) {
      if (null != conId) {
        int index = getQuoteIndex(_conId, conId);
        if (index != -1) {
          QuotesRow row = rows.get(index);
          ChainRequest.addToPage(page, row.conidKey());
          filteredList.add(row);
        }
      }
    }

    // Rows are replaced in place, so callers that passed an adapter or subscription list see the
    // new order.
    rows.clear();
    rows.addAll(filteredList);
    // a non empty page gets the trailing add row
    boolean hasRows = (! rows.isEmpty());
    if (hasRows) {
      ConditionCellItem add = new ConditionCellItem();
      rows.add(add);
    }

    // The rebuilt page is saved before the adapter is told about the new order.
    pageTracker().save();

    QuotesAdapter adapter = getCurrentAdapter();
    if (adapter != null) {
      adapter.onRowsReordered();
    }

    return hasRows;
  }

  /**
   * A single contract extra takes precedence; the bulk array is read only when it is absent.
   * Adding always starts at index 0.
   */
  private void onAddContracts(final Intent intent) {
    final int startIndex = 0;
    ContractDetailsData[] contracts = null;
    final Bundle extras = intent.getExtras();
    if (extras != null) {
      ContractDetailsData newContract = extras.getParcelable("cylerel.contractdetails.data");
      if (newContract != null) {
        contracts = new ContractDetailsData[] {newContract};
      }
      if (contracts == null) {
        Parcelable[] parcelables = extras.getParcelableArray("cylerel.contractdetails.data.bulk");
        if (parcelables != null && parcelables.length > 0) {
          contracts = new ContractDetailsData[parcelables.length];
          int i = 0;
          for (Parcelable parcelable : parcelables) {
            contracts[i++] = (ContractDetailsData) parcelable;
          }
        }
      }
    }
    if (contracts != null) {
      addContracts(contracts, startIndex);
    }
  }

  @Override
  public abstract Activity activity();

  /**
   * Receives the page index found for a contract and the index in contracts where adding stopped.
   */
  public void addContractToNewPage(ChainRequest pageTracker, ContractDetailsData[] contracts, int i, int pos) {
    // no paging by default; subclasses with pages override this
  }

  /**
   * Adds each contract from startIndex onward to the page the tracker chooses for it.
   */
  public void addContracts(ContractDetailsData[] contractsForId, int startIndex) {
    ChainRequest pageTracker = pageTracker();

    ConidKey firstConidKey = null;
    for (int i = startIndex; i < contractsForId.length; i++) {
      ContractDetailsData contractsData = contractsForId[i];
      ConidKey conidKey = contractsData.conidKey();
      int tempIndex = pageTracker.pageIndexFor(conidKey);
      // A page index of -2 means this contract cannot be added: a toast is shown and the loop
      // moves on to the next contract.
      if (tempIndex == -2) {
        final Toast toast = Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT);
        toast.show();
        continue;
      }
      final PageSwiper pageSwiper = pageSwiper();
      if (pageSwiper != null) {
        // With a page swiper, a contract for another page hands the rest of the array to
        // addContractToNewPage and returns, so no scroll or layout reset happens here.
        if (tempIndex != pageTracker.currentIndex()) {
          addContractToNewPage(pageTracker, contractsForId, tempIndex, i);
          return;
        }

        QuotesAdapter adapter = getCurrentAdapter();
        if (firstConidKey == null) {
          firstConidKey = conidKey;
        }

        // After each add the adapter is sorted when it has a sort order, or refreshed otherwise,
        // so the new row appears in place.
        adapter.addContract(conidKey);

        if (adapter.hasSorting()) {
          adapter.sort();
        } else {
          adapter.refresh();
        }
      } else {
        // Without a swiper, moving to another page drops the current subscription and its key
        // before the tracker switches pages and gets the contract.
        if (tempIndex != pageTracker.currentIndex()) {
          getSubscription().unsubscribe();
          AccountSubscriptionKeys.release(createSubscriptionKey());
          pageTracker.setCurrentIndex(tempIndex);
          ChainRequest.addToPage(pageTracker.currentPage(), conidKey);
        } else {
          getSubscription().addRow(new QuotesRow(conidKey));
        }
      }
    }

    // Makes the table layout reset on its next pass and scrolls to the first contract added to the
    // current page.
    PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
    if (currPageControlHolder != null) {
      (( FixedColumnTableLayoutManager ) currPageControlHolder.recyclerView().getLayoutManager()).setResetOnLayout(true);
      if (firstConidKey != null) {
        delayedScrollToItem(firstConidKey);
      }
    }
  }

  public abstract void addRowClicked();

  public QuotesBehaviour behaviour() {
    return m_behaviour;
  }

  /**
   * The page tracker is saved before the fragment pauses, so page edits persist.
   */
  @Override
  public void onPauseGuarded() {
    ChainRequest chainReq = pageTracker();
    if (chainReq != null) {
      chainReq.save();
    }
    super.onPauseGuarded();
  }

  /**
   * Returns early unless the account session, after updating, asks for a data availability check.
   */
  public void checkDataAvailability() {
    AccountSession.instance().update();
    if (!AccountSession.instance().needsDataAvailabilityCheck()) {
      return;
    }
    QuotesAdapter adapter = getCurrentAdapter();
    // Rows without a record or symbol are skipped; the loop stops at the first symbol that has
    // market data.
    for (QuotesRow row: adapter.rows()) {
      ContractInfo record = row.record();
      String symbol = record == null ? null : record.symbol();
      if (symbol == null) {
        continue;
      }
      if (AccountUtils.hasMarketData(symbol)) {
        break;
      }
      AccountUtils.hasDelayedData(symbol);
    }
  }

  @Override
  public void clearStorage() {
    m_dataAvailabilityStorage.clearSelection();
    m_mktDataDialog = null;
    getActivity().removeDialog(6);
    getCurrentAdapter().notifyDataSetChanged();
  }

  public abstract void contractRowClicked(QuotesRow row, QuotesAdapter adapter, int index);

  /**
   * The intent always carries a new unique counter id, but the row list is cached under that id
   * only when generateNewCounter is true.
   */
  public Intent createOpenContractDetailsIntent(ConidKey conId, Record record, ContractDetailsData[] contractDetailsData, boolean generateNewCounter) {
    Intent intent = new Intent(TwsApp.getInstance(), AppServices.getRouter().contractDetailsActivity());
    ContractDetailsData contractDetailsIntentData = new ContractDetailsData(conId, record.contractDescription());
    intent.putExtra("cylerel.contractdetails.data", contractDetailsIntentData);
    int uniqueId = AsyncActivityHost.nextId();
    if (generateNewCounter) {
      ContractUtils.setCache(uniqueId, contractDetailsData);
    }
    intent.putExtra("cylerel.intent.counter", uniqueId);
    return intent;
  }

  @Override
  public abstract PageSwiper.PageControlHolder createPageViewHolder(QuotesAdapterBase quotesAdapter);

  @Override
  public abstract QuotesAdapterBase createQuotesAdapter(QuotesPage itemValue, boolean useCache);

  public abstract int currentPageIndex();

  public void doPageSortOnFirstLayout() {
    // called once after the first layout, see requestPageSortOnFirstLayout()
  }

  public abstract PageSwiper.PageControlHolder getCurrPageControlHolder();

  public abstract QuotesAdapter getCurrentAdapter();

  @Override
  public IQuotesAdapter getIQuotesAdapter() {
    return getCurrentAdapter();
  }

  @Override
  public String getMdDialogMessage() {
    return m_dataAvailabilityStorage.buildSymbolsSummary().toString();
  }

  public abstract String getTitle();

  /**
   * The count is worked out from the screen height on first use and cached; a computed value of 0
   * is worked out again on the next call.
   */
  public int getViewportRowsCount() {
    if (m_viewportRowsCount == 0) {
      m_viewportRowsCount = BaseUIUtil.visibleRowsCount(BaseUIUtil.screenHeight(activity()), true);
    }

    return m_viewportRowsCount;
  }

  @Override
  public abstract void hideProgressBar();

  public boolean includeAllContractsInQd() {
    return true;
  }

  public abstract String layoutType();

  public PendingSymbolList marketDataAvailabilityStorage() {
    return m_dataAvailabilityStorage;
  }

  @Override
  public abstract boolean needMarketDataAvailabilityUpdates();

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    setActivityResult(requestCode, resultCode, data);
  }

  public void onActivityResultDelayed(int code, int resultCode, Intent data)
  {
  }

  /**
   * Only successful results from contract selection or search results with data add contracts.
   */
  public void onActivityResultInt(int code, int resultCode, Intent data)
  {
    if (resultCode == Activity.RESULT_OK
        && (code == RequestCodes.SELECT_CONTRACT || code == RequestCodes.SEARCH_RESULTS)
        && data != null) {
      onAddContracts(data);
    }
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
    // Id 6 creates the market data availability dialog and keeps it so showDataAvailabilityDialog
    // can update its message; id 182 shows a scanner error with text from args.
    switch (id) {
      case 6: {
        AlertDialog dialog = PendingSymbolList.createDataAvailabilityDialog(activity, this);
        m_mktDataDialog = dialog;
        return dialog;
      }
      case 182: {
        return BaseUIUtil.createErrorDialog(activity, 182, new ErrorDialogData(ResourceStrings.getString(R.string.SCANNER_REQUEST_FAILED), args.getString("cylerel.activity.scanner.rt_errors"), true));
      }
    }
    return super.onCreateDialog(id, args, activity);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // Recreation from saved state is detected from a non-null bundle.
    m_ignoreInitialTabIndex = savedInstanceState != null;
    m_behaviour = FragmentMode.isSingleFragmentMode() ? new SingleFragmentBehaviour() : new MultiFragmentBehaviour();

    // Restores the pending symbol list saved by onSaveInstanceGuarded, or starts an empty one.
    m_dataAvailabilityStorage = savedInstanceState != null ? savedInstanceState.getParcelable( "cylerel.form.quotes.mktDataAvailability") : new PendingSymbolList();

    getOrCreateSubscription();
  }

  /**
   * Applies the user's choice to the stored symbols, then clears them and closes the dialog.
   */
  @Override
  public void onDataAvailabilitySelected(boolean showData) {
    m_dataAvailabilityStorage.applyToStorage(showData);

    clearStorage();
  }

  @Override
  public abstract void onExpandedRowDataUpdate(ExpanderData data);

  /**
   * The add row starts adding a quote; other rows open only when their conid key is defined.
   */
  public void onListItemClick(int position, RecyclerView.Adapter adapter) {
    QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;
    QuotesRow clickedRow = (QuotesRow) quotesAdapter.rowAt(position);
    if (clickedRow.isAddRow()) {
      addRowClicked();
    } else if (clickedRow.conidKey().isDefined()) {
      contractRowClicked(clickedRow, quotesAdapter, position);
    }
  }

  /**
   * Applies a new list of conidEx values to the current page.
   */
  public void onPageContentChanged(String[] resultConIds) {
    QuotesAdapter qa = getCurrentAdapter();
    final PageSwiper pageSwiper = pageSwiper();
    // Without a swiper or adapter the subscription rows are merged; pages are refreshed only when
    // no rows remain and a swiper exists.
    if ( pageSwiper == null || qa == null) {
      if (!merge(getSubscription().rows(), resultConIds) && pageSwiper != null) {
        // if we dont do this then the deleted row stays
        pageSwiper().refreshPages();
      }
    } else if (merge(qa.rows(), resultConIds)) {
      if (qa.hasSorting()) {
        qa.sort();
      } else {
        qa.refresh();
      }
      // inform the adapter that the rows have changed
      qa.notifyChange();
    } else {
      // if we dont do this then the deleted row stays
      pageSwiper().refreshPages();
    }
  }

  /**
   * Runs a delayed activity result after resume has completed; the runnable clears its own field,
   * so it runs once.
   */
  @Override
  public void onPostResumeGuarded() {
    Runnable delayedActivityResult = m_onActivityResultRunnableDelayed;
    if (delayedActivityResult != null) {
      delayedActivityResult.run();
    }
  }

  /**
   * Posted to the root view so the visible row update runs after the current main thread work.
   */
  public void onQuotesAdapterChanged() {
    QuotesRow.debugLog("BQF.onQuotesAdapterChanged() updateVisibleRows...");
    m_rootView.post(() -> {
      PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
      if (currPageControlHolder != null) {
        currPageControlHolder.updateVisibleRows();
      }
    });
  }

  /**
   * A pending reload marks the page tracker uninitialized and the subscription as needing a
   * refresh, so refreshIfNeeded reloads.
   */
  @Override
  public void onResumeGuarded() {
    if (quotesSubscription().isReloadPending()) {
      pageTracker().setInitialized(false);
      quotesSubscription().setRefreshRequired(true);
      quotesSubscription().setReloadPending(false);
    }

    refreshIfNeeded(m_ignoreInitialTabIndex);

    // deliver a pending activity result
    Runnable onActivityResultRunnable = m_onActivityResultRunnable;
    if (onActivityResultRunnable != null) {
      onActivityResultRunnable.run();
    }
    restoreCurrentPage();

    final QuotesAdapter adapter = getCurrentAdapter();

    adapter.notifyChange();

    super.onResumeGuarded();

    // When the session is not live, the adapter is set not live, the page layout is rebuilt and
    // applied, and the adapter is notified again.
    if (!AccountSession.instance().isLive()) {
      adapter.setLive(false);
      TableBuilder.forPage(adapter.page(), layoutType()).apply();
      adapter.applyLayout();
      adapter.notifyChange();
    }

    // The adapter is marked subscribed before rows are subscribed; updateVisibleRows skips
    // subscribing while an adapter is not subscribed.
    adapter.setSubscribed();
    QuotesRow.debugLog("BaseQuotesFragment.onResumeGuarded: setSubscribed " + adapter);

    checkDataAvailability();
    if (Control.isDebugMode()) {
      LogUtils.logInfo("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
    }
    quotesSubscription().subscribeRows();

    // subscribe the rows again after the next layout change
    m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        getRootView(BaseQuotesFragment.this).removeOnLayoutChangeListener(this);
        quotesSubscription().subscribeRows();
      }
    });
  }

  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    super.onSaveInstanceGuarded(outState);

    // Saved under the key that onCreateGuarded reads back.
    outState.putParcelable("cylerel.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);

    // store the state of the current page's table
    QuotesAdapter curr = getCurrentAdapter();
    // Scroll position and table state are saved only when both the adapter and its recycler view
    // exist.
    if (curr != null) {
      OneWayScrollPaceableRecyclerView recyclerView = getCurrentRecyclerView();
      if (recyclerView != null) {
        curr.saveScrollPosition(recyclerView);
        curr.saveState();
      }
    }
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    m_rootView = view;
    applyScrollToItemIfNeeded();
  }

  /**
   * Opens contract details for the row and passes the ids of every contract row in the adapter.
   */
  public void openContractDetails(QuotesAdapter quotesAdapter, QuotesRow row, boolean generateNewCounter) {
    if (row == null) {
      LogUtils.logError("Attempt to open Contract Details for null row");
    }
    ConidKey conId = row.conidKey();

    if (conId == null) {
      LogUtils.logError("Failed to open Contract Details since row is undefined or fake.");
      return;
    }

    Record record = row.quoteRecord();
    if (record == null) {
      LogUtils.logError("Attempt to open Contract Details: record is not set into the Row.");
      return;
    }

    // skip the bottom row if it is the add row
    int endOffset = quotesAdapter.getItemCount() - (quotesAdapter.hasFooter() ? 1 : 0);
    if (((QuotesRow) quotesAdapter.itemAt(endOffset - 1)).isAddRow()) {
      endOffset--;
    }

    // skip the top row if it is the add row
    int startOffset = ((QuotesRow)quotesAdapter.itemAt(0)).isAddRow() ? 1 : 0;

    // The array is sized by endOffset and filled from startOffset, so when the first row is an add
    // row, index 0 stays null.
    ContractDetailsData[] contractDetailsData = new ContractDetailsData[endOffset];
    for (int i = startOffset; i < endOffset; i++) {
      final QuotesRow quotesRow = (QuotesRow) quotesAdapter.rowAt(i);
      contractDetailsData[i] = new ContractDetailsData(quotesRow.conidKey());

    }

    Intent intent = createOpenContractDetailsIntent(conId, record, contractDetailsData, generateNewCounter);
    m_behaviour.launchContractDetails(intent);
  }

  /**
   * Starts the page edit screen with the current page content and the titles and contract counts
   * of the other pages.
   */
  public void openEditPage(BaseActivity baseActivity) {
    Intent intent;
    int[] otherCounts;
    QuotesPage pageBean;
    List<String> list = new ArrayList<>();
    ChainRequest chainRequest = pageTracker();
    // Sized for every page but the current one; hidden pages are skipped too, so trailing counts
    // stay 0.
    otherCounts = new int[chainRequest.pages().size() - 1];
    int index = 0;
    for (QuotesPage quotesPage : (List<QuotesPage>) chainRequest.pages()) {
      String key = chainRequest.pageKey(quotesPage);
      // Falls back to looking up the page by key when the list does not contain that page object.
      int position = chainRequest.pages().indexOf(quotesPage);
      if (position < 0) {
        position = chainRequest.indexOfKey(key);
      }

      // Example: 4 pages, current index 1, page 3 hidden: titles of pages 0 and 2 are sent, with
      // counts n0, n2 and 0.
      if (position == currentPageIndex() || quotesPage.isHidden())
        continue;

      String pageTitle = quotesPage.title();

      // Pages without a title are listed by their key.
      list.add(StringUtils.isNotEmpty(pageTitle) ? pageTitle : key);

      otherCounts[index++] = quotesPage.contracts().size();
    }
    // The edit activity class depends on whether impact mode is on.
    intent = new Intent(baseActivity, ControlFlags.isImpactMode()
        ? ImpactQuotesPageEditActivity.class
        : QuotesPageEditActivity.class);
    pageBean = getCurrentAdapter().page();
    intent.putExtra("cylerel.form.quotes.quotesPageContent", pageBean.content());
    String ctlTitle = pageBean.title();
    intent.putExtra("cylerel.form.quotes.id_or_name", StringUtils.isNotEmpty(ctlTitle) ? ctlTitle : pageBean.id());

    intent.putExtra("cylerel.form.quotes.quotesOtherPageList", list.toArray(new String[list.size()]));
    intent.putExtra("cylerel.form.quotes.quotesOtherPageListSize", otherCounts);
    if (baseActivity != null) {
      baseActivity.startActivityForResult(intent, RequestCodes.EDIT_SYMBOLS);
    } else {
      LogUtils.logError("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
    }
  }

  @Override
  public abstract void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab);

  public abstract PageSwiper pageSwiper();

  @Override
  public abstract ChainRequest pageTracker();

  @Override
  public abstract void refreshIfNeeded(boolean ignoreInitialTabIndex);

  /**
   * The global layout listener removes itself on the first layout, so doPageSortOnFirstLayout runs
   * once per request.
   */
  public void requestPageSortOnFirstLayout() {
    // run doPageSortOnFirstLayout() once the first layout has happened
    m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        doPageSortOnFirstLayout();
      }
    });
  }

  @Override
  public abstract int resolveIndex(PageSwiper.PageKey pageKey);

  public abstract void restoreCurrentPage();

  public void scrollToRowInt(QuotesAdapter quotesAdapter, int index, ConidKey conidKey) {
    PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
    if (currPageControlHolder != null) {
      currPageControlHolder.recyclerView().smoothScrollToPosition(index);
    }
  }

  /**
   * A successful DELAYED_RESULT with data is kept for onPostResumeGuarded; every other result is
   * kept for onResumeGuarded.
   */
  public void setActivityResult(int code, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && code == RequestCodes.DELAYED_RESULT && data != null) {
      m_onActivityResultRunnableDelayed = () -> {
        m_onActivityResultRunnableDelayed = null;
        onActivityResultDelayed(code, resultCode, data);
      };
    } else {
      m_onActivityResultRunnable = () -> {
        m_onActivityResultRunnable = null;
        onActivityResultInt(code, resultCode, data);
      };
    }
  }

  @Override
  public void showDataAvailabilityDialog(String symbol, DataAvailabilityInfo dataInfo) {
    m_dataAvailabilityStorage.addSymbol(symbol, dataInfo);
    AlertDialog mktDataDialog = m_mktDataDialog;
    if (mktDataDialog == null) {
      showDialog(6);
    } else {
      // dialog is already shown: update its message
      mktDataDialog.setMessage(m_dataAvailabilityStorage.buildSymbolsSummary());
    }
  }

  @Override
  public abstract void showProgressBar();

  /**
   * Launches the screens a quotes fragment opens; the implementation depends on whether the app
   * runs in single or multi fragment mode.
   */
  public interface QuotesBehaviour {
    void launchContractDetails(Intent intent);
    void launchContractSearch(Intent intent);
    void launchSearchResults(Intent intent);
  }

  /**
   * Search and search results start from the host activity with their own request codes, so
   * results come back through onActivityResultInt.
   */
  public class MultiFragmentBehaviour implements QuotesBehaviour {
    public MultiFragmentBehaviour() {
    }

    @Override
    public void launchContractDetails(Intent intent) {
    }

    @Override
    public void launchSearchResults(Intent intent) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
      } else {
        LogUtils.logError("Activity is null, cannot open search results.");
      }
    }

    @Override
    public void launchContractSearch(Intent intent) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
      } else {
        LogUtils.logError("Activity is null, cannot open contract search.");
      }
    }
  }

  /**
   * Each launch starts from the host activity for a result and logs an error when the fragment is
   * detached.
   */
  public class SingleFragmentBehaviour implements QuotesBehaviour {
    public SingleFragmentBehaviour() {
    }

    @Override
    public void launchContractDetails(Intent intent) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
      } else {
        LogUtils.logError("Activity is null, cannot open contract details.");
      }
    }

    @Override
    public void launchSearchResults(Intent intent) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
      } else {
        LogUtils.logError("Activity is null, cannot open search results.");
      }
    }

    @Override
    public void launchContractSearch(Intent intent) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
      } else {
        LogUtils.logError("Activity is null, cannot open contract search.");
      }
    }
  }

  /**
   * Keeps market data subscribed for the visible rows plus extra rows around them.
   * Updates are skipped while a fling is settling and done once scrolling is idle.
   */
  public class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Last state from onScrollStateChanged; onScrolled reads it to detect settling.
     */
    public int lastScrollState;
    /**
     * Set when scroll events arrived while settling and were skipped; the next idle state then
     * runs the skipped update.
     */
    public boolean flingBlocked;
    /**
     * The subscribed frame, as row indexes that include the extra rows, compared with the visible
     * range on each update.
     */
    public int firstVisibleRow = 0;
    public int lastVisibleRow  = 0;

    /**
     * Recomputes which rows count as visible for market data and resubscribes when that changes.
     */
    public void updateVisibleRows(final RecyclerView recyclerView, boolean forceResubscribe) {
      FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();

      // Layout positions are lowered by one before being used as indexes into the adapter's row
      // list.
      final int first = layoutManager.findFirstVisiblePosition() - 1;
      final int last  = s_simulateShortVisibleQuotesFrame ? first : layoutManager.findLastVisiblePosition() - 1;
      if (LogUtils.isExtLogEnabled() && DeviceUtils2.isFileLoggingEnabled()) {
        LogUtils.logInfo(" updateVisibleRows: force=" + forceResubscribe + "; first=" + first + "; last=" + last
          + "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
      } else {
        QuotesRow.debugLog("BQF.updateVisibleRows() " +
          "force=" + forceResubscribe + "; " +
          "first=" + first + "; " +
          "last=" + last + "; " +
          "current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
      }

      QuotesAdapterBase adapter = (QuotesAdapterBase) recyclerView.getAdapter();
      if (adapter == null) {
        return;
      }
      // Works on a copy of the rows, so changes to the adapter list during the update do not
      // affect the loop.
      List<QuotesRow> listCopy = new ArrayList<>(adapter.allRows());
      int listCopySize = listCopy.size();

      // visible rows are inside the subscribed frame: only fix rows without visibility
      if (first >= firstVisibleRow && lastVisibleRow >= last && !forceResubscribe) {
        boolean needToSubscribe = false;
        for (int i = first; i <= last && i < listCopySize; i++) {
          QuotesRow rowToSubscribe = listCopy.get(i);
          if (rowToSubscribe.marketDataVisible() == null) {
            boolean visible = firstVisibleRow <= i && i <= lastVisibleRow;
            QuotesRow.debugLog("BQF.updateVisibleRows() - all visible rows are inside of subscribed rows frame, " +
                 "row[" + i +"] visibility is null, set to " + visible);
            rowToSubscribe.setMarketDataVisible(visible);
            needToSubscribe = true;
          }
        }
        if (!needToSubscribe) {
          return;
        }
      } else {
        // compute a new frame around the visible rows
        final int maxRows = getViewportRowsCount();

        // Example: with 20 viewport rows the extra count is max(5, 10) = 10, so visible rows 15 to
        // 30 give a frame of 5 to 40, bounded below by 0 and above by the item count.
        final int extraRowsToSubscribe = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, maxRows / 2);
        final int itemCount = adapter.getItemCount();

        firstVisibleRow = Math.max(0,          (first - extraRowsToSubscribe));
        lastVisibleRow  = Math.min((last + extraRowsToSubscribe), itemCount);

        String frameString = " updateVisibleRows: " +
                "new frame: " +
                "firstVisibleRow=" + firstVisibleRow + "; " +
                "lastVisibleRow="  + lastVisibleRow + "; " +
                "viewportRowsCount=" + maxRows + "; " +
          "extraRowsToSubscribe=" + extraRowsToSubscribe;
        LogUtils.logWithFlag(frameString, true);

        // Every row is marked, so rows that left the frame are set not visible.
        for (int i = 0; i < listCopySize; i ++) {
          QuotesRow rowToSubscribe = listCopy.get(i);
          rowToSubscribe.setMarketDataVisible(firstVisibleRow <= i && i <= lastVisibleRow);
        }
      }

      // Subscriptions are sent only while the adapter is still marked subscribed.
      if (adapter.isSubscribed()) {
        quotesSubscription().subscribeRows();
      } else {
        LogUtils.logWarning("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
      }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      lastScrollState = newState;
      boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
      // Runs the update skipped during a fling once scrolling stops.
      if (flingBlocked && stateIdle) {
        // a fling ended: update the rows skipped while it was settling
        flingBlocked = false;
        if (Control.isDebugMode()) {
          LogUtils.logInfo("SCROLL_STATE_IDLE -> subscribeRows...");
        }
        updateVisibleRows(recyclerView, false);
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
      // Positions here are only logged; updateVisibleRows reads the layout again itself.
      final int first = layoutManager.findFirstVisiblePosition();
      final int last = layoutManager.findLastVisiblePosition();
      if (Control.isDebugMode()) {
        LogUtils.logInfo("onScrolled: first=" + first + "; last=" + last + "; lastState=" + lastScrollState + "; flingBlock=" + flingBlocked);
      } else if (AppBuildInfo.isVerboseLogging()){
        QuotesRow.debugLog("BQF.onScrolled() " +
          "dx=" + dx + "; " +
          "dy=" + dy + "; " +
          "first=" + first + "; " +
          "last=" + last + "; " +
          "m_lastState=" + lastScrollState + "; " +
          "flingBlock=" + flingBlocked);
      }
      // While the list settles after a fling, updates are skipped and flagged for the idle state.
      if (lastScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
        // skip updates while settling; they are done once the scroll state is idle
        QuotesRow.debugLog("BQF.onScrolled() updateVisibleRows ignored: flingBlock: lastState == RecyclerView.SCROLL_STATE_SETTLING");
        flingBlocked = true;
        return;
      }
      flingBlocked = false;
      updateVisibleRows(recyclerView, false);
    }
  }
}
