/*
 * Shows the user's trades in a list backed by a TradesSubscription, and adds a strip of day
 * choices, a local text search, a sort picker and an empty-state placeholder around it.
 * onViewCreatedGuarded looks up the views and builds the adapters and listeners. onResumeGuarded
 * then applies any contract or order filter taken from the arguments, chooses the requested fields
 * and refreshes the data. Local search mode is the subscription's busy flag: the filter icon sets
 * it, clearLocalSearch clears it, and the observer on it switches the day strip, the row filter
 * and the keyboard together. Data events come back through dataChanged and filterChanged, which
 * rebuild the rows, the footers and the day selection.
 */
package cylerel.activity.trades;

import fields.FieldSet;

import amc.datamodel.trades.TradesDataModel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import control.Control;

import dc.TradeDetails;

import app.orders.TradeFilter;
import app.valredex.ValreDexArguments;

import util.StringUtils;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ViewportStateSaver;

import trading.format.FilterUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;
import trades.TradesSortViewModel;

import utils.LogUtils;
import utils.TwsLocalBroadcastObserver;

/**
 * Trades list screen whose state lives in a TradesSubscription; the adapter and views are only set
 * after onViewCreatedGuarded, so most methods here assume that has run.
 */
@SuppressWarnings("WeakerAccess")
public class TradesFragment extends BaseTradesFragment<TradesSubscription> {

    /**
     * Mask passed to FilterUtil.fromMask when the day strip is turned off, in place of the
     * single-bit mask built by filterForSelectedDay.
     */
    public static final int MAX_DAYS_FLAG = 127;

    /**
     * Field ids that onResumeGuarded always requests; it copies this set before adding the
     * adapter's ids, so the shared static set is not changed.
     */
    private static final FieldSet BASE_FLAGS = new FieldSet(0, 23,
        24, 19, 28, 2, 17,
        15, 1, 16, 18, 37,
        39, 40, 64);

    /**
     * Created in onViewCreatedGuarded; filterChanged and updateEmptyState return early while it is
     * still null.
     */
    protected TradesAdapter m_adapter;
    private RecyclerView m_dayRecyclerView;
    private View m_dayRecyclerViewHolder;
    /**
     * Stays null when seven-day trades are not supported, which is why filterChanged checks it
     * before selecting a day.
     */
    private TradeDayAdapter m_tradesDayAdapter;
    protected ListView m_tradesList;
    /**
     * Non-null only while a regulatory-fee footer is held for the list;
     * addOrRemoveRegulatoryFeeNote keeps it in step with the data model.
     */
    private View m_regulatoryFeesView;
    private ViewportStateSaver m_viewPortRestoreLogic;

    private View m_filterSortPanel;
    private ViewGroup m_sortPill;
    private TextInputLayout m_tilFilter;
    private EditText m_etFilter;
    private ImageView m_ivFilter;
    /**
     * Kept so setupLocalSearch can detach the previous watcher before adding a new one, because
     * that method runs on every resume.
     */
    private TextWatcher m_filterTextWatcher;

    private TextView m_tvSortText;
    private TradesSortViewModel m_tradesSortViewModel;

    private ViewGroup m_listContainer;
    private ViewGroup m_placeholder;
    private ProgressBar m_progressBar;

    /**
     * Runs whenever the subscription's busy flag changes. On true it shows the search field, turns
     * the day strip off and filters rows by the current text; on false it drops the row filter and
     * restores the strip unless a contract or exact-symbol search is active.
     */
    private final Observer<Boolean> m_localSearchModeEnabledStateObserver = enabled -> {
        updateFilterAndSortIconVisibilities();
        setSevenDaysOfTradeEnabledState(!enabled && !isInSearchByConIdExOrSearchByExactSymbolMode());
        if (enabled) {
            applyLocalSearch(getLocalSearchPredicate());
            m_etFilter.requestFocus();
            BaseUIUtil.showKeyboard(m_etFilter);
        } else {
            applyLocalSearch(null);
            BaseUIUtil.hideKeyboard(getActivity());
            m_etFilter.clearFocus();
        }
    };

    /**
     * A null predicate removes row filtering; the empty state is recomputed afterwards because the
     * number of visible rows may have changed.
     */
    private void applyLocalSearch(Predicate<TradesTableRow> predicate) {
        m_adapter.setRowFilter(predicate);
        m_adapter.refreshFiltered();
        updateEmptyState();
    }

    private void assignViewReferences(View view) {
        m_listContainer = view.findViewById(R.id.listContainer);
        m_placeholder = view.findViewById(R.id.placeholder);
        m_progressBar = view.findViewById(R.id.progressBar);

        m_dayRecyclerView = view.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = view.findViewById(R.id.dayRecyclerViewHolder);
        m_tradesList = view.findViewById(R.id.trades_list);

        m_filterSortPanel = view.findViewById(R.id.filterSortPanel);
        m_tilFilter = view.findViewById(R.id.tilFilter);
        m_etFilter = view.findViewById(R.id.etFilter);
        m_ivFilter = view.findViewById(R.id.ivFilter);
        m_sortPill = view.findViewById(R.id.sortPill);
        m_tvSortText = view.findViewById(R.id.tvSortText);
    }

    /**
     * The search text is lowercased and captured once, so the predicate must be rebuilt after each
     * edit; the text watcher does this. A row matches when any space-separated word of its display
     * key starts with any search term, e.g. key "Apple Inc" with text "x inc" matches through
     * "inc".
     */
    private Predicate<TradesTableRow> getLocalSearchPredicate() {
        final String searchText = m_etFilter.getText().toString().toLowerCase();
        return row -> {
            // Special rows always stay visible, and an empty search keeps every row.
            if (searchText.isEmpty() || row instanceof TradesTableRow.SpecialRow) {
                return true;
            } else if (row.getTrade() == null) {
                return false;
            }
            final String displayKey = row.getDisplayKey();
            if (displayKey == null || displayKey.isEmpty()) {
                return false;
            }
            boolean found = false;
            for (String keyword : displayKey.toLowerCase().split(" ")) {
                for (String searchTerm : searchText.split(" ")) {
                    // Empty pieces from repeated spaces are skipped, so "a  b" never matches on an
                    // empty term.
                    if (!keyword.isEmpty() && !searchTerm.isEmpty() && keyword.startsWith(searchTerm)) {
                        // The break leaves only the inner loop; the outer loop keeps running, but
                        // found never goes back to false.
                        found = true;
                        break;
                    }
                }
            }
            return found;
        };
    }

    /**
     * True when local search text is set in this fragment's or the parent's arguments, or when a
     * contract-exchange argument is present; in that mode the filter field is hidden.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        final Fragment parentFragment = getParentFragment();
        return ValreDexArguments.hasLocalSearchText(getArguments()) ||
                (parentFragment != null && ValreDexArguments.hasLocalSearchText(parentFragment.getArguments())) ||
                ValreDexArguments.hasConidExchange(getArguments());
    }

    private boolean isSearchByConIdEx() {
        return ValreDexArguments.hasConidExchange(getArguments());
    }

    /**
     * Turning the strip on filters to the selected day; turning it off uses MAX_DAYS_FLAG. Either
     * way the filter is applied with refresh allowed.
     */
    private void setSevenDaysOfTradeEnabledState(boolean enable) {
        BaseUIUtil.setVisible(m_dayRecyclerView, enable);
        FilterUtil newFilter = enable ? filterForSelectedDay() : FilterUtil.fromMask(MAX_DAYS_FLAG);
        getOrCreateSubscription().setFilter(newFilter, true);
    }

    private void setupLocalSearch() {
        final TradesSubscription subscription = getOrCreateSubscription();
        subscription.observeBusy(getViewLifecycleOwner(), m_localSearchModeEnabledStateObserver);

        // Tapping the filter icon only sets busy; the busy observer does the rest.
        m_ivFilter.setOnClickListener(v -> subscription.setBusy(true));
        m_tilFilter.setEndIconOnClickListener(v -> clearLocalSearch());
        m_tilFilter.setStartIconOnClickListener(v -> {
            BaseUIUtil.hideKeyboard(getActivity());
            m_etFilter.clearFocus();
        });
        m_etFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideKeyboard(getActivity());
                m_etFilter.clearFocus();
                return true;
            } else {
                return false;
            }
        });
        // Removing the old watcher first keeps repeated resumes from stacking watchers that would
        // each filter on every keystroke.
        m_etFilter.removeTextChangedListener(m_filterTextWatcher);
        m_filterTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                applyLocalSearch(getLocalSearchPredicate());
            }
        };
        m_etFilter.addTextChangedListener(m_filterTextWatcher);
    }

    /**
     * The icon and the text field are never shown together: the icon shows when not busy, the
     * field when busy, and both are hidden in contract-search mode.
     */
    private void updateFilterAndSortIconVisibilities() {
        final boolean inContractSearchMode = isInSearchByConIdExOrSearchByExactSymbolMode();
        final boolean isBusy = getOrCreateSubscription().isBusy();
        BaseUIUtil.setVisible(m_ivFilter, !inContractSearchMode && !isBusy);
        BaseUIUtil.setVisible(m_tilFilter, !inContractSearchMode && isBusy);
    }

    /**
     * Any existing footer is removed before deciding, so the footer can never be added twice. When
     * short trades exist, the kept view (or a newly inflated one) is added as a non-selectable
     * footer; otherwise the reference is dropped, so the next call that finds short trades
     * inflates a new one.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        final TradesSubscription subscription = getOrCreateSubscription();
        if (m_regulatoryFeesView != null) {
            m_tradesList.removeFooterView(m_regulatoryFeesView);
        } else if (subscription.getDataModel().hasShortTrade()) {
            m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
        }
        if (subscription.getDataModel().hasShortTrade()) {
            m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
        } else if (m_regulatoryFeesView != null) {
            m_regulatoryFeesView = null;
        }
    }

    /**
     * Emptying the text fires the watcher with a match-all predicate. The explicit null then
     * removes filtering, and clearing busy lets the observer restore the day strip.
     */
    public void clearLocalSearch() {
        m_etFilter.setText("");
        applyLocalSearch(null);
        getOrCreateSubscription().setBusy(false);
    }

    public TradesAdapter createAdapter() {
        return new TradesAdapter(this);
    }

    @Override
    public TradesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object ... params) {
        return new TradesSubscription(key);
    }

    /**
     * Only LOADING and UPDATE events switch between the progress bar and the list, based on
     * whether the model has loaded; every event rebuilds the footers and rows.
     */
    public void dataChanged(TradesDataModel.TradesUpdateEvents event) {
        if (supportsCustomEmptyStatesAndCustomLoading() &&
                (event == TradesDataModel.TradesUpdateEvents.LOADING || event == TradesDataModel.TradesUpdateEvents.UPDATE)) {
            final TradesDataModel dataModel = getOrCreateSubscription().getDataModel();
            BaseUIUtil.setVisible(m_progressBar, !dataModel.isLoaded());
            BaseUIUtil.setVisible(m_listContainer, dataModel.isLoaded());
            updateEmptyState();
        }
        updateListFooters();
        m_adapter.rebuildRows();
        m_adapter.notifyDataSetChanged();
    }

    public void dataSetChanged(List<TradeDetails> trades) {
        updateEmptyState();
    }

    /**
     * Returns true here; onViewCreatedGuarded needs it, together with platform support, before it
     * builds the day strip.
     */
    public boolean enableSevenDaysTrades() {
        return true;
    }

    @Override
    public boolean filter(TradeFilter filter, boolean allow2Refresh) {
        return getOrCreateSubscription().setFilter(filter, allow2Refresh);
    }

    @Override public FilterUtil filter() { return getOrCreateSubscription().getFilter(); }

    /**
     * Syncs the day strip with the subscription's filter. A null filter selects the first day, a
     * day filter selects the item at the stored filter mask index, and any other filter, such as a
     * contract or order filter, hides the strip.
     */
    @Override
    public void filterChanged() {
        if (m_adapter == null) {
            return;
        }
        final TradesSubscription subscription = getOrCreateSubscription();
        FilterUtil filter = subscription.getFilter();
        if (filter == null) {
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.select(m_tradesDayAdapter.getItem(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else if (FilterUtil.isDayFilter(filter)) {
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.select(m_tradesDayAdapter.getItem(subscription.getFilterMask()));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The stored filter mask is a bit index, e.g. index 3 gives fromMask(1 << 3) = fromMask(8).
     */
    public FilterUtil filterForSelectedDay() {
        TradesSubscription subscription = getOrCreateSubscription();
        return FilterUtil.fromMask(1 << subscription.getFilterMask());
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // The sort view model is created only when the fragment is attached to an activity.
        if (getActivity() != null) {
            m_tradesSortViewModel = new ViewModelProvider(this).get(TradesSortViewModel.class);
        }
    }

    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root params are not resolved against the
        // container.
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    public void onEnterParameterizedQueryContractSearch() {
        // The busy observer is detached first, so clearLocalSearch's setBusy(false) does not reach
        // it and reset the day strip and filter while the contract search is open.
        getOrCreateSubscription().unobserveBusy(m_localSearchModeEnabledStateObserver);
        clearLocalSearch();
    }

    @Override
    public void onExitFromParameterizedQueryContractSearch() {
        // Leaving the contract search clears the text, updates the icons, and attaches the search
        // listeners and busy observer again when local search applies.
        clearLocalSearch();
        updateFilterAndSortIconVisibilities();
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        BaseUIUtil.hideKeyboard(getActivity());
        m_etFilter.clearFocus();
    }

    @Override
    public void onResumeGuarded() {
        final TradesSubscription subscription = getOrCreateSubscription();

        // Both arguments are optional. An order id of Long.MAX_VALUE is the default when it is
        // absent, and isZeroOrMaxLong treats zero and that value as not defined.
        String sConidExchange = "";
        if ( getArguments() != null ) {
            sConidExchange = getArguments().getString("cylerel.activity.conidExchange");
        }

        long orderId = getArguments() != null ? getArguments().getLong("cylerel.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;

        boolean filtered = false;
        boolean contractWasJustDefined = StringUtils.isNotEmpty(sConidExchange);
        boolean orderDefined = !LogUtils.isZeroOrMaxLong(orderId);
        // The contract or order filter is applied without refresh here, because at most one
        // refresh is issued further down.
        if (contractWasJustDefined || orderDefined) {
            FilterUtil filterUtil = FilterUtil.forConidExchange(sConidExchange).withOrderIdList(orderId);
            filtered = subscription.setFilter(filterUtil, false);
        }

        TradesDataModel model = subscription.getDataModel();
        m_adapter.setTradesModel(model);

        // Requested fields are the base ids plus the adapter's column ids, plus id 34 when
        // extended trades are enabled; replaceFilter reports whether that set changed.
        FieldSet flags = new FieldSet(BASE_FLAGS);
        flags.addAll(m_adapter.getValidIds());
        if (Control.getInstance().pinRequired().isTradesExtended()) {
            flags.add(34);
        }
        boolean fieldsChanged = subscription.replaceFilter(flags);
        m_adapter.rebuildRows();
        m_adapter.notifyDataSetChanged();
        m_adapter.onRefresh();

        // Posted so the saved scroll position is applied after the list has laid out the rebuilt
        // rows.
        m_tradesList.post(() -> m_viewPortRestoreLogic.restoreViewport(getArguments()));

        // Refreshes only when the field set or the filter actually changed, e.g. a resume with
        // identical fields and no contract argument does not reload.
        if (fieldsChanged || filtered) {
            subscription.refreshData(false);
        }

        // These calls run after the data setup so the day strip, the search wiring and the icon
        // visibility reflect the filter chosen above.
        filterChanged();
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
        updateFilterAndSortIconVisibilities();
        m_tradesSortViewModel.refresh();
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        // The viewport is written both to the state bundle and to the arguments, because
        // onResumeGuarded restores from the arguments.
        m_viewPortRestoreLogic.saveViewportToBundle(outState);
        m_viewPortRestoreLogic.saveViewportToBundle(getArguments());
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        assignViewReferences(view);
        // The sort pill, filter icon and filter field start hidden; updateEmptyState and the busy
        // observer show them once data or search mode allows.
        BaseUIUtil.setVisible(m_sortPill, false);
        BaseUIUtil.setVisible(m_ivFilter, false);
        m_adapter = createAdapter();

        BaseUIUtil.setVisible(m_tilFilter, false);
        if (Control.getInstance().pinRequired().isSevenDaysSupported() && enableSevenDaysTrades()) {
            m_tradesDayAdapter = new TradeDayAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);
            // Every selection stores the day's bit index as the filter mask. The day filter itself
            // is applied only outside search mode, where the filter stays on MAX_DAYS_FLAG until
            // busy clears.
            m_tradesDayAdapter.setSelectionListener((sender, deselectedPositions, selectedPositions) -> {

                final TradeDayAdapter.DayItem selectedDayItem =
                        (TradeDayAdapter.DayItem) ((TradeDayAdapter) sender).getSelectedItem();
                final TradesSubscription subscription = getOrCreateSubscription();
                subscription.setFilterMask(m_tradesDayAdapter.bitIndex(selectedDayItem));
                if (selectedDayItem != null && !subscription.isBusy()) {
                    subscription.setFilter(FilterUtil.fromMask(selectedDayItem.mask), true);
                }
            });
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        m_viewPortRestoreLogic = new ViewportStateSaver(m_tradesList);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        // Only rows that allow details open the trade details screen; a null row does nothing.
        m_tradesList.setOnItemClickListener((parent, view1, position, id) -> {
            TradesTableRow row = (TradesTableRow) m_adapter.getItem(position);
            if (row != null && row.canOpenDetails()) {
                openTradeDetails(row);
            }
        });
        updateListFooters();
        m_sortPill.setOnClickListener((v) -> {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            BaseUIUtil.hideKeyboard(activity);
            m_etFilter.clearFocus();
            final FragmentManager fragmentManager = getChildFragmentManager();
            // The tag check stops double taps from stacking a second sort sheet.
            if (fragmentManager.findFragmentByTag("TradesSortBottomSheetDialogFragment") == null) {
                final TradesSortBottomSheetDialogFragment tradesSortBottomSheetDialogFragment =
                        TradesSortBottomSheetDialogFragment.Companion.newInstance();
                tradesSortBottomSheetDialogFragment.show(fragmentManager, "TradesSortBottomSheetDialogFragment");
            }
        });

        if (!supportsCustomEmptyStatesAndCustomLoading()) {
            BaseUIUtil.setVisible(m_progressBar, false);
            BaseUIUtil.setVisible(m_placeholder, false);
        }
        if (!supportsLocalSearchAndLocalSort()) {
            BaseUIUtil.setVisible(m_filterSortPanel, false);
        }
        // With local sort on, the label always follows the selection, but the sort is applied only
        // once a selection exists. It scrolls to the top only when setSortMethod reports a change.
        // Without local sort, the default sort is forced.
        m_tradesSortViewModel.observe(getViewLifecycleOwner(), sortSelection -> {
            if (supportsLocalSearchAndLocalSort()) {
                m_tvSortText.setText(sortSelection.getSortMethod().getSortName());
                if (m_tradesSortViewModel.getSelection() == null) {
                    return;
                }
                if (m_adapter.setSortMethod(sortSelection.getSortMethod()) && m_tradesList != null) {
                    m_tradesList.smoothScrollToPosition(0);
                }
            } else {
                m_adapter.setSortMethod(TradeSortMethod.Companion.getDefault());
            }
        });

        // Tied to the view lifecycle, so the scroll-up broadcast is handled only while the view
        // exists.
        getViewLifecycleOwner().getLifecycle().addObserver(
            new TwsLocalBroadcastObserver(
                Collections.singletonList("cylerel.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    m_tradesList.smoothScrollToPosition(-10);
                    return Unit.INSTANCE;
                }
            )
        );
    }

    @Override
    public void resetFilter() {
        FilterUtil tradeFilter = filterForSelectedDay();
        filter(tradeFilter, true);
    }

    /**
     * Saves the scroll position into the arguments so the next onResumeGuarded can restore it.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToBundle(getArguments());
        }
    }

    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return true;
    }

    public boolean supportsLocalSearchAndLocalSort() {
        return true;
    }

    /**
     * The placeholder shows when loading finished with no trades, or when a loaded local search
     * leaves no non-special rows. E.g. 5 loaded trades with text "zz" that matches none gives an
     * empty filtered list while busy, so the placeholder shows and the list hides.
     */
    public void updateEmptyState() {
        if (!supportsLocalSearchAndLocalSort() || m_adapter == null) {
            return;
        }
        final List<TradesTableRow> filtered = ((List<TradesTableRow>) m_adapter.getVisibleRows()).stream().filter(row ->
                !(row instanceof TradesTableRow.SpecialRow)).collect(Collectors.toList());
        final TradesSubscription subscription = getOrCreateSubscription();
        final boolean isTradeEmpty = subscription.getDataModel().getTradeList().isEmpty();
        final boolean isDataLoaded = subscription.getDataModel().isLoaded();
        final boolean searchReturnedNoResults = subscription.getDataModel().isLoaded()
                && subscription.isBusy().booleanValue() && filtered.isEmpty();
        final boolean shouldSetPlaceholderVisible = (isTradeEmpty && isDataLoaded) || searchReturnedNoResults;
        BaseUIUtil.setVisible(m_placeholder, shouldSetPlaceholderVisible);
        // The sort pill shows when loaded trades exist, or whenever no contract or exact-symbol
        // search is active.
        BaseUIUtil.setVisible(m_sortPill, (!isTradeEmpty && isDataLoaded) || !isInSearchByConIdExOrSearchByExactSymbolMode());
        BaseUIUtil.setVisible(m_listContainer, !shouldSetPlaceholderVisible && subscription.getDataModel().isLoaded());
    }

    /**
     * The single point for list footers; dataChanged and onViewCreatedGuarded both call it.
     */
    public void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
    }
}
