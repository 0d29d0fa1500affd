/*
 * Shows a contract's market data as a grid of chosen columns, with an optional second tab for the
 * underlying contract's price panel and its own grid. The section subscription pushes updates for
 * the main record into updateFromRecordUi. That call refreshes the grid, shows or hides the tab
 * switch, and lazily builds an UnderLyingController and a second record binder for the underlying
 * conid. Updates to the underlying record come back through that binder and refreshUnderLyingUi
 * into the controller. Tab 0 is always the contract and tab 1 the underlying. A column chooser
 * result rebuilds both grids and refreshes the subscription.
 */
package cylerel.activity.contractdetails4.mktpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.tabs.TabLayout;

import conid.ConidKey;

import app.valredex.ContractDetailsHolder;
import control.ContractInfo;
import app.contract.SecType;

import control.Control;
import control.FieldIdSnapshot;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment;
import cylerel.activity.contractdetails4.ContractDetails4Tab;
import cylerel.activity.contractdetails4.RecordFragmentBinder;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.PricePanelBase;
import cylerel.shared.ui.table.TableColumns;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;

import java.util.List;

import cylerel.shared.ui.ItemSpacingDecoration;
import cylerel.shared.ui.MarketDataAdapter;

import fields.FieldSet;
import mktdata.MktDataField;

import org.json.JSONException;


import portfolio.PortfolioColumnSet;

import app.broker.AppServices;

import strings.ResourceStrings;

import contractdetails4.section.ContractDetails4Subscription;

import util.StringUtils;

import utils.LogUtils;

public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.MktDataSubscription> {
    /**
     * Bundle key for the selected tab position, written in onSaveInstanceGuarded and read back at
     * the end of onViewCreatedGuarded.
     */
    private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";
    /**
     * Adapter for the main contract grid, bound to the section's own record; it is cleared when
     * the view is destroyed.
     */
    private MarketDataAdapter m_mktDataAdapter;
    private RecyclerView m_mktGridRecyclerView;
    private TabLayout m_underLyingTabLayout;
    /**
     * Created lazily by initUnderLyingPanelIfNeeded the first time a record carries an underlying
     * conid, and dropped with the view.
     */
    private UnderLyingController m_mainContractController;
    private View m_underLyingContainer;
    /**
     * Read at click time by the adapter's expander callback, so a listener registered after the
     * view is built still takes effect.
     */
    private Runnable m_expanderClickListener;

    @Override
    public MktDataSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic, ContractDetailsData data, Object... params) {
        // The section descriptor comes from the logic, so the subscription asks that descriptor
        // for its field flags.
        return new MktDataSubscription(key, logic, data, logic.getSectionDescriptor());
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MktDataFragment";
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Handles only a successful column chooser result: both grids get their new columns, then
        // the subscription is refreshed so it requests the new fields.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.COLUMN_CHOOSER) {
            if (resultCode == Activity.RESULT_OK) {
                initMktDataPanelDataSet();
                if (m_mainContractController != null)
                    m_mainContractController.updateUnderLyingGrid();
                getSubscription().refreshSubscription();
            }
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        // Detaching the adapter before dropping the view references means the RecyclerView no
        // longer holds the adapter or the record it is bound to.
        if (m_mktGridRecyclerView != null) {
            m_mktGridRecyclerView.setAdapter(null);
            m_mktGridRecyclerView = null;
        }
        m_mktDataAdapter = null;
        m_mainContractController = null;
        m_underLyingTabLayout = null;
        m_underLyingContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Stores 0 for the contract tab or 1 for the underlying tab.
        outState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, m_underLyingTabLayout.getSelectedTabPosition());
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_underLyingTabLayout = view.findViewById(R.id.under_lying_tab_layout);
        // The sec type decides the first tab's label, whether the customize button exists, and
        // which column layouts are looked up.
        SecType secType = SecType.fromCode(fragmentLogic().getContractDetailsData().getSecType());
        String customizeChooserTitle = secType == SecType.BAG ? ResourceStrings.get(R.string.SPREADS) : secType.getCustomName();
        // Tab 0 is the main contract tab, labelled "Spreads" for combos (BAG) and with the sec
        // type's custom name otherwise.
        TabLayout.Tab tab = m_underLyingTabLayout.getTabAt(0);
        tab.setText(customizeChooserTitle);
        final View customizeButton = view.findViewById(R.id.open_market_data_customization);
        final SecType st = secType;
        if (WebAppColumnsDescriptorWrapper.isSupported(st)) {
            customizeButton.setVisibility(View.VISIBLE);
            customizeButton.setOnClickListener(clickedView -> {
                // Ignore clicks while the page is faded out
                boolean pageVisible = ((View) view.getParent()).getAlpha() > 0f;
                if (!pageVisible) {
                    return;
                }
                TableLayout sourceTLayout;
                // The chooser edits whichever layout belongs to the visible tab. If the sec type
                // has no layout of that kind, the click does nothing.
                if (m_underLyingTabLayout.getSelectedTabPosition() == 0)
                    sourceTLayout = TableColumns.contractLayout(st.webAppColumnsKey());
                else
                    sourceTLayout = TableColumns.underlyingLayout(st.webAppColumnsKey());
                if (sourceTLayout != null)
                    WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), sourceTLayout, sourceTLayout.layoutId(), ResourceStrings.get(R.string.CUSTOMIZE_METRICS));
            });
        } else {
            customizeButton.setVisibility(View.GONE);
        }
        // The last argument forwards the adapter's expander callback to whatever listener
        // registerListenerForExpanderClick last stored.
        m_mktDataAdapter = new MarketDataAdapter(view.getContext(), fragmentLogic().getRecord(), () -> {
            if (m_expanderClickListener != null)
                m_expanderClickListener.run();
        });
        m_mktGridRecyclerView = view.findViewById(R.id.market_data_list);
        m_mktGridRecyclerView.setAdapter(m_mktDataAdapter);
        m_mktGridRecyclerView.addItemDecoration(new ItemSpacingDecoration());
        // Runs after the adapter and RecyclerView exist, because it casts the RecyclerView's
        // layout manager to GridLayoutManager and sets its span count.
        initMktDataPanelDataSet();
        m_underLyingContainer = view.findViewById(R.id.under_lying_container);
        // Attached before the saved tab is restored below, so restoring a different tab runs this
        // handler and sets the matching visibilities.
        m_underLyingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only one of the two panels is shown at a time: the contract grid for tab 0, the
                // underlying container for tab 1.
                boolean isUnderlyingSelected = tab.getPosition() == 1;
                BaseUIUtil.setVisibleOrGone(getMktGridRecyclerView(ContractDetails4MktDataFragment.this), !isUnderlyingSelected);
                BaseUIUtil.setVisibleOrGone(getUnderLyingContainer(ContractDetails4MktDataFragment.this), isUnderlyingSelected);
                TableLayout underlyingTableLayout = TableColumns.underlyingLayout(st.webAppColumnsKey());
                // INVISIBLE rather than GONE keeps the button's space in the layout when the
                // underlying tab has no customizable layout for this sec type.
                if (underlyingTableLayout == null && isUnderlyingSelected)
                    customizeButton.setVisibility(View.INVISIBLE);
                else
                    customizeButton.setVisibility(View.VISIBLE);
                // Writes the selected side into the user settings each time a tab is selected; the
                // storage instance may be null, in which case nothing is saved.
                AppSettings appSettings = UserPersistentStorage.getInstance();
                if (appSettings != null) {
                    appSettings.setNotify(isUnderlyingSelected);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Restoring the saved position selects the same tab again after a configuration change.
        if (savedInstanceState != null) {
            int selectedUnderLyingTab = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
            TabLayout.Tab selectedTab = m_underLyingTabLayout.getTabAt(selectedUnderLyingTab);
            m_underLyingTabLayout.selectTab(selectedTab);
        }
    }

    public void registerListenerForExpanderClick(Runnable listener) {
        m_expanderClickListener = listener;
    }

    @Override
    public void updateFromRecordUi(Record m_record, FieldIdSnapshot changedFields) {
        // Each update of the main record refreshes the grid and re-evaluates the underlying
        // switch, because the underlying conid may arrive only in a later update.
        m_mktDataAdapter.refresh();
        BaseUIUtil.setVisibleOrGone(m_underLyingTabLayout, showUnderlyingSwitch(m_record));
        initUnderLyingPanelIfNeeded(m_record);
    }

    private void initMktDataPanelDataSet() {
        final SecType st = SecType.fromCode(fragmentLogic().getContractDetailsData().getSecType());
        if (WebAppColumnsDescriptorWrapper.isSupported(st)) {
            // The adapter takes the layout's columns directly; the same column list decides the
            // span count below.
            List sourceList = TableColumns.contractLayout(st.webAppColumnsKey()).columns();
            m_mktDataAdapter.setItems(sourceList);
            // Up to 16 items: one span per started group of four, otherwise four spans
            if (sourceList.size() == 0 || sourceList.size() > 16)
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(4);
            else {
                // Rounds the item count up to whole groups of four. For example, 10 items give
                // 10/4 = 2 plus 1 for the remainder, so 3 spans; 8 items give exactly 2.
                int rowCount = sourceList.size() / 4 + (sourceList.size() % 4 == 0 ? 0 : 1);
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(rowCount);
            }
        }
    }

    private void initUnderLyingPanelIfNeeded(Record record) {
        // Nothing is built until the record has an underlying conid; for futures options that is
        // the futures-option underlying field.
        if (StringUtils.isNotEmpty(underlyingConid(record))) {
            if (m_mainContractController == null) {
                // The controller and the underlying subscription are created together, once per
                // view. Later calls only re-pick the tab and pass the record on.
                m_mainContractController = new UnderLyingController(m_underLyingContainer, getOrCreateSubscription());
                getOrCreateSubscription().subscribeUnderLying(record);
            }
            if (showUnderlyingSwitch(record)) {
                AppSettings appSettings = UserPersistentStorage.getInstance();
                if (appSettings != null) {
                    // When the underlying switch is visible, the tab comes from the stored
                    // setting: tab 1 if isFirstRun() returns true, else tab 0. A tab is selected
                    // only when it differs from the current one.
                    int position = appSettings.isFirstRun() ? 1 : 0;
                    if (position != m_underLyingTabLayout.getSelectedTabPosition()) {
                        TabLayout.Tab mainToSelect = m_underLyingTabLayout.getTabAt(position);
                        m_underLyingTabLayout.selectTab(mainToSelect);
                    }
                }
            } else {
                // CFDs may have an underlying conid but get no switch, so the view is forced back
                // to the contract tab.
                m_underLyingTabLayout.selectTab(m_underLyingTabLayout.getTabAt(0));
            }
            m_mainContractController.setUnderLyingRecord(record);
        }
    }

    private boolean showUnderlyingSwitch(Record record) {
        // True only when there is an underlying conid and the contract is not a CFD; this controls
        // the visibility of the tab strip.
        return StringUtils.isNotEmpty(underlyingConid(record)) && SecType.fromCode(record.secType()) != SecType.CFD;
    }

    private static String underlyingConid(Record record) {
        // Futures options keep their underlying in a separate field from other sec types.
        return SecType.fromCode(record.secType()) == SecType.FUTURES_OPTIONS ?record.fopUnderlyingConid() : record.underlyingConid();
    }

    /**
     * Reached from the underlying binder through refreshUnderLyingUi. It is ignored when the
     * controller does not exist, for example after the view was destroyed.
     */
    private void updateUnderLyingUiFromRecord(Record m_record) {
        if (m_mainContractController != null) {
            m_mainContractController.updateRecord(m_record);
        }
    }

    /**
     * Owns the underlying tab's price panel and grid. The grid's adapter waits until
     * setUnderLyingRecord sees a conid, then binds to a record built from that conid.
     */
    public class UnderLyingController {
        public final ContractDetails4Subscription subscription;
        public final UnderLyingPricePanel pricePanel;
        public final RecyclerView mktDataList;
        public MarketDataAdapter mktDataAdapter;

        public UnderLyingController(View view, ContractDetails4Subscription subscription) {
            pricePanel = new UnderLyingPricePanel(view);
            mktDataList = view.findViewById(R.id.under_lying_mkt_data_list);
            mktDataList.addItemDecoration(new ItemSpacingDecoration());
            this.subscription = subscription;
            final ContractDetails4Subscription fsubscription = subscription;
            // Tapping the underlying price panel opens the underlying contract's own details
            // screen.
            view.findViewById(R.id.under_lying_contract_sub_price_panel).setOnClickListener(clicked -> {
                onPricePanelClick(fsubscription, view, clicked);
            });
        }

        public final void onPricePanelClick(final ContractDetails4Subscription subscription, final View view, final View clicked) {
            // The conid is read from the subscription's current contract record rather than from
            // the tapped view, so it matches the latest update.
            String underlyingConid = getUnderlyingConid(this.subscription.getContractDetails().getRecord());
            if (StringUtils.isNotEmpty(underlyingConid)) {
                Record underLyingRecord = Control.getInstance().buildRecordByCode(underlyingConid);
                // Passes the conid as a string with the sec type code, and gives
                // openUnderlyingDetails as the callback that actually opens the screen.
                subscription.openContractDetails(String.valueOf(underLyingRecord.conid()), underLyingRecord.secTypeCode(),
                        () -> openUnderlyingDetails(underLyingRecord, view), false);
            } else {
                // An empty conid only logs an error and opens nothing.
                LogUtils.logError("Underlying conId is null, underlying contract cannot be opened.");
            }
        }

        public static void openUnderlyingDetails(Record record, View view) {
            // The key starts from the record's conid-exchange value; local symbol and company name
            // are added only when the record has contract info.
            ConidKey key = new ConidKey(record.conidExchange());
            ContractInfo contractInfo = record.contractInfo();
            if (contractInfo != null) {
                key.setLocalSymbol(contractInfo.localSymbol());
                key.setCompanyName(contractInfo.companyName());
            }
            key.setSecType(record.secTypeCode());
            Context ctx = view.getContext();
            Intent intent = new Intent(ctx, AppServices.getRouter().contractDetailsActivity());
            ContractDetailsData data = new ContractDetailsData(key);
            // The details screen receives the key wrapped in ContractDetailsData under this extra
            // name.
            intent.putExtra("cylerel.contractdetails.data", data);
            ctx.startActivity(intent);
        }

        public void updateUnderLyingGrid() {
            // The layout is looked up by the main contract's sec type, not the underlying's.
            // Without a layout the grid keeps its current items.
            TableLayout underlyingTableLayout = TableColumns.underlyingLayout(SecType.fromCode(subscription.getContractDetails().getSecType()).webAppColumnsKey());
            if (underlyingTableLayout != null) {
                mktDataAdapter.setItems(underlyingTableLayout.columns());
                mktDataList.setAdapter(mktDataAdapter);
                // Four or fewer columns use one span and anything more uses two; for example, 6
                // columns give 2 spans.
                if (underlyingTableLayout.columns().size() <= 4 )
                    ((GridLayoutManager)mktDataList.getLayoutManager()).setSpanCount(1);
                else
                    ((GridLayoutManager)mktDataList.getLayoutManager()).setSpanCount(2);
            }
        }

        public void setUnderLyingRecord(Record m_record) {
            String conid = getUnderlyingConid(m_record);
            // The adapter is created only once; later calls with the same controller change
            // nothing here.
            if (StringUtils.isNotEmpty(conid) && mktDataAdapter == null) {
                Record underLyingRecord = Control.getInstance().buildRecordByCode(conid);
                mktDataAdapter = new MarketDataAdapter(mktDataList.getContext(), underLyingRecord,
                        UnderLyingController::doNothing);
                updateUnderLyingGrid();
            }
        }

        // The underlying grid has no expander
        public static void doNothing() {
        }

        public void updateRecord(Record m_record) {
            if (mktDataAdapter != null) {
                // The adapter is bound to the underlying record object, so a refresh redraws from
                // that record's current values; the price panel is fed the record passed in.
                mktDataAdapter.refresh();
            }
            pricePanel.updateFromRecord(m_record);
        }
    }

    /**
     * The static accessors let the tab listener and the subscription's binder reach private fields
     * of a given fragment instance.
     */
    public static RecyclerView getMktGridRecyclerView(ContractDetails4MktDataFragment fragment) {
        return fragment.m_mktGridRecyclerView;
    }

    public static View getUnderLyingContainer(ContractDetails4MktDataFragment fragment) {
        return fragment.m_underLyingContainer;
    }
    public static void refreshUnderLyingUi(ContractDetails4MktDataFragment fragment, Record m_record) {
        fragment.updateUnderLyingUiFromRecord(m_record);
    }

    public static String getUnderlyingConid(Record record) {
        return underlyingConid(record);
    }

    /**
     * Price panel for the underlying: it reuses PricePanelBase's last, change and percent handling
     * and adds bid/ask quotes and a symbol label.
     */
    public class UnderLyingPricePanel extends PricePanelBase {
        public final TextView underLyingLastPrice;
        public final TextView underLyingChange;
        public final TextView underLyingChangePercent;
        public final TextView underLyingSymbol;

        public final TextView bidPriceView;
        public final TextView bidVolumeView;
        public final TextView bidXView;

        public final TextView askPriceView;
        public final TextView askVolumeView;
        public final TextView askXView;

        /**
         * Bid and ask views plus their labels, shown or hidden as one block by
         * setPriceViewsVisibility.
         */
        public final View[] priceViews;

        public UnderLyingPricePanel(View view) {
            super(view);

            underLyingLastPrice = view.findViewById(R.id.under_lying_last_price);
            underLyingChange = view.findViewById(R.id.under_lying_change);
            underLyingChangePercent = view.findViewById(R.id.under_lying_change_percent);

            bidPriceView = view.findViewById(R.id.bidPriceS);
            bidVolumeView = view.findViewById(R.id.bidVolumeS);
            bidXView = view.findViewById(R.id.bidXS);

            askPriceView = view.findViewById(R.id.askPriceS);
            askVolumeView = view.findViewById(R.id.askVolumeS);
            askXView = view.findViewById(R.id.askXS);

            priceViews = new View[] {
                    bidPriceView,
                    bidVolumeView,
                    bidXView,
                    askPriceView,
                    askVolumeView, askXView,
                    view.findViewById(R.id.askLabelS),
                    view.findViewById(R.id.bidLabelS)
            };
            underLyingSymbol = view.findViewById(R.id.under_lying_symbol);
        }

        private void bindQuotes(Record m_record) {
            // The whole bid/ask block is hidden only when both prices are null; one missing side
            // still shows the block with empty text.
            if (m_record.bidPrice() == null && m_record.askPrice() == null)
                setPriceViewsVisibility(View.GONE);
            else {
                setPriceViewsVisibility(View.VISIBLE);

                CharSequence bidPrice = BaseUIUtil.formatPrice(m_record.bidPrice(), m_record.getPriceFormat());
                String bidSize = m_record.bidSize();
                bidPriceView.setText(bidPrice);
                bidVolumeView.setText(bidSize);
                // The separator next to a side is shown when its price or size has text, and
                // otherwise made invisible so the row keeps its width.
                boolean showXForBids = StringUtils.isNotEmpty(bidPrice) || StringUtils.isNotEmpty(bidSize);
                BaseUIUtil.setVisibleOrInvisible(bidXView, showXForBids);

                CharSequence askPrice = BaseUIUtil.formatPrice(m_record.askPrice(), m_record.getPriceFormat());
                String askSize = m_record.askSize();
                askPriceView.setText(askPrice);
                askVolumeView.setText(askSize);
                boolean showXForAsks = StringUtils.isNotEmpty(askPrice) || StringUtils.isNotEmpty(askSize);
                askXView.setVisibility(showXForAsks ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void setPriceViewsVisibility(int visibility) {
            // bidPriceView changes visibility only through this method, so it stands for the whole
            // block, and the loop runs only when the block's state actually changes.
            if (bidPriceView.getVisibility() != visibility) {
                for(View view : priceViews) {
                    view.setVisibility(visibility);
                }
            }
        }

        @Override
        public List changePercentViews() {
            // Each list has a single view, so the base class writes values only into this panel's
            // own fields.
            return PricePanelBase.listOf(underLyingChangePercent);
        }

        @Override
        public List changeViews() {
            return PricePanelBase.listOf(underLyingChange);
        }

        @Override
        public List lastPriceViews() {
            return PricePanelBase.listOf(underLyingLastPrice);
        }

        @Override
        public String loggerName() {
            return "UnderLyingPricePanel";
        }

        @Override
        public void setChangeText(TextView view, CharSequence text) {
            super.setChangeText(view, text);
            // An empty change value hides the view entirely instead of leaving a blank gap.
            BaseUIUtil.setVisibleOrGone(view, StringUtils.isNotEmpty(text));
        }

        @Override
        public void setChangePercentText(TextView view, CharSequence text) {
            super.setChangePercentText(view, text);
            BaseUIUtil.setVisibleOrGone(view, StringUtils.isNotEmpty(text));
        }

        @Override
        public void updateLastPrice(Record record, int priceCode) {
            // The last price view is hidden only when both last and close prices are missing;
            // otherwise the base class fills it before it is shown.
            if (record.lastPrice() == null && record.closePrice() == null) {
                if (underLyingLastPrice.getVisibility() != View.GONE) {
                    underLyingLastPrice.setVisibility(View.GONE);
                }
            } else {
                super.updateLastPrice(record, priceCode);
                if (underLyingLastPrice.getVisibility() != View.VISIBLE) {
                    underLyingLastPrice.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void updatePanel(Record m_record, int expired) {
            // Base fields are drawn first, then bid/ask quotes and the symbol label, which the
            // base class does not handle.
            super.updatePanel(m_record, expired);
            bindQuotes(m_record);
            updateSymbolText(m_record);
        }

        public final void updateSymbolText(Record m_record) {
            String label;
            // Whether to show a description depends on the main contract's record, but the text
            // comes from the underlying record.
            if (fragmentLogic().getRecord().useDescription()) {
                label = m_record.description();
            } else {
                label = BaseUIUtil.formatSymbol(ContractDetailsHolder.symbolOf(m_record));
                // A non-empty symbol gets the sec type's custom name appended after a space; an
                // empty or null symbol leaves an empty string.
                if (StringUtils.isNotEmpty(label))
                    label += " " + SecType.fromCode(m_record.secTypeCode()).getCustomName();
                else
                    label = StringUtils.orEmpty(label);
            }

            underLyingSymbol.setText(label);
        }

    }

    /**
     * Subscription for the market data section. Besides the main record it can hold a second
     * binder for the underlying record and ties that binder to the fragment and the subscription's
     * lifecycle.
     */
    public static class MktDataSubscription extends ContractDetails4Subscription {
        /**
         * Stays null until subscribeUnderLying finds a conid; once set it is reused, so later
         * calls do not resubscribe.
         */
        public RecordFragmentBinder underLyingSubscription;

        public MktDataSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic sectionFragLogic, ContractDetailsData record, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(key, sectionFragLogic, record, sectionDescriptor);

        }

        public void subscribeUnderLying(Record contractRec) {
            String conid = ContractDetails4MktDataFragment.getUnderlyingConid(contractRec);
            if (underLyingSubscription == null && StringUtils.isNotEmpty(conid)) {
                // The binder watches a record built from the underlying conid and requests the
                // fields from createMktDataFlags.
                underLyingSubscription = new RecordFragmentBinder(Control.getInstance().buildRecordByCode(conid), createMktDataFlags()) {
                    @Override
                    public void register() {
                        Record record = getRecord();
                        // A record update is sent only when addListener returns true.
                        if (record.addListener(getListener(), true))
                            Control.getInstance().sendRecordUpdate(record);
                    }

                    @Override
                    public void updateFragment(ContractDetails4Tab tab, Record m_record, FieldIdSnapshot changedValues) {
                        // The bound tab is always this fragment type, so updates are routed into
                        // its underlying controller.
                        ContractDetails4MktDataFragment.refreshUnderLyingUi((ContractDetails4MktDataFragment)tab, m_record);
                    }
                };
                // The binder is attached only if the section already has a fragment; otherwise
                // onFragmentBound attaches it later.
                ContractDetails4Tab marketDataTab = getSectionLogic().getFragment();
                if (marketDataTab != null)
                    underLyingSubscription.attachFragment(marketDataTab);
                underLyingSubscription.register();
            }
        }

        public final FieldSet createMktDataFlags() {
            // Fixed fields needed by the underlying price panel, namely prices, quotes, symbol and
            // description data.
            FieldSet flags = new FieldSet(
                    MktDataField.LAST_PRICE,
                    MktDataField.CHANGE,
                    MktDataField.CHANGE_PERCENT,
                    MktDataField.CLOSE_PRICE,
                    MktDataField.BID,
                    MktDataField.ASK,
                    MktDataField.BID_SIZE,
                    MktDataField.ASK_SIZE,
                    MktDataField.SYMBOL,
                    MktDataField.SEC_TYPE,
                    MktDataField.COMPANY_NAME,
                    MktDataField.CONTRACT_DESCRIPTION,
                    MktDataField.PRICE_RULE,
                    MktDataField.MARKET_DATA_AVAILABILITY);
            // Adds the fields of the underlying grid's columns when this sec type has an
            // underlying layout.
            TableLayout source = TableColumns.underlyingLayout(SecType.fromCode(getContractDetails().getSecType()).webAppColumnsKey());
            if (source != null) {
                flags.addAll(source.mktDataFlags());
            }
            return flags;
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MktDataFragmentSubscription";
        }

        @Override
        public void onFragmentUnbound(ActivityFeatures fragment) {
            // The underlying binder is detached before the base unbinds, so underlying updates
            // stop reaching a fragment that is going away.
            if (underLyingSubscription != null)
                underLyingSubscription.detachFragment();
            super.onFragmentUnbound(fragment);
        }

        @Override
        public void onFragmentBound(ActivityFeatures fragment) {
            super.onFragmentBound(fragment);
            // Reattaches the underlying binder after the base binding, so underlying updates reach
            // the newly bound fragment.
            if (underLyingSubscription != null)
                underLyingSubscription.attachFragment((ContractDetails4Tab)fragment);
        }

        @Override
        public RecordFragmentBinder createSectionLogic(Record record, FieldSet flags, PortfolioColumnSet partitionFlags) {
            // The provider reads the flags from the section descriptor each time it is asked, so a
            // refreshed subscription picks up column changes.
            return new RecordFragmentBinder(record, new RecordFragmentBinder.FlagProvider() {
                @Override
                public FieldSet getMktFlags() {
                    return getSectionDescriptor().sectionMktDataFlags(getContractDetails());
                }

                @Override
                public PortfolioColumnSet getPortfolio() {
                    return getSectionDescriptor().sectionPartitionFlags(getContractDetails());
                }
            });
        }

        @Override
        public void onSubscriptionStart() {
            // Registration of the underlying binder follows the start and end of this
            // subscription.
            if (underLyingSubscription != null)
                underLyingSubscription.register();
        }

        @Override
        public void onSubscriptionEnd() {
            if (underLyingSubscription != null)
                underLyingSubscription.unregister();
        }

    }
}
