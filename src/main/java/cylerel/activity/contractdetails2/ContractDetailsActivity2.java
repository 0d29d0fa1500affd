package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.contract.ConidExchange;
import app.contract.SecType;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import control.RecordListener;
import fields.FieldIds;
import fields.FieldSet;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.contractdetails.ContractDetailsView;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.CdSection;
import contractdetails.ContractDetailsHolder;
import rows.BaseTableRow;
import util.StringUtils;

/**
 * The contract details screen: the contract of the intent's ContractDetailsData (or of its
 * conidExchange extra) with its quote panel kept live from the record while the screen is shown,
 * and its sections below (each with its own subscription, a child of the screen's
 * ContractDetailsSubscription2, bound and subscribed while the screen is shown).
 * A screen started without a contract closes at once.
 */
public class ContractDetailsActivity2 extends BaseActivity<ContractDetailsSubscription2> implements ContractDetailsView, SectionNavigator,
        BaseCdSectionWrapper.SectionListener, cylerel.shared.activity.orders.ContractOrdersListener {
    public static final String EXTRA_CONID_EXCHANGE = "cylerel.activity.conidExchange";
    /** Contract details screens alive (more than one: another is below this one in the task). */
    private static int s_screens;

    private ContractDetailsSubscription2 m_subscription;

    private Record m_record;
    private ContractInfoPanel m_infoPanel;
    /** The trade buttons under the quote (Buy/Sell, chart), following the record's trade state. */
    private ContractDetails2Panel m_tradePanel;
    /** The order sheet opened from the orders section, and its order's id (null when none is open). */
    private cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet m_orderSheet;
    private Long m_orderSheetOrderId;
    private boolean m_childNavigation;
    /** The screen's sections by key: each registers when it is built and leaves when destroyed. */
    private final Map<String, BaseCdSectionWrapper> m_sections = new HashMap<>();
    /** The orders table a section shows in the screen (bound while the screen is shown). */
    private ListView m_tableView;
    private ListAdapter m_tableAdapter;
    /** The sections' container, and the position section (built once the record shows a position). */
    private LinearLayout m_sectionsView;
    private ContractDetailsHolder m_holder;
    private PositionSection m_positionSection;
    private final RecordListener m_recordListener = new RecordListener() {
        @Override
        public FieldSet getFieldSet() {
            return new FieldSet(ContractInfoPanel.FIELDS, ContractDetails2Panel.FIELDS, PositionSection.buttonTypes, POSITION_FIELDS);
        }

        @Override
        public void onRecordChanged(final Record record) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_infoPanel != null) {
                        m_infoPanel.update(record);
                    }
                    if (m_tradePanel != null) {
                        m_tradePanel.update();
                    }
                    applyContractType(record);
                    updatePosition(record);
                }
            });
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        s_screens++;
        if (m_record == null) {
            m_record = findRecord();
        }
        if (m_record == null) {
            logger().err("No contract for contract details: " + getIntent());
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        scroll.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_infoPanel = new ContractInfoPanel(panel, this, m_record);
        m_tradePanel = new ContractDetails2Panel(this, panel, m_record, false, false);
        createButtonsPanel(m_tradePanel).create();
        LinearLayout sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        panel.addView(sections, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ContractDetailsHolder holder = new ContractDetailsHolder(m_record);
        m_sectionsView = sections;
        m_holder = holder;
        showSection(new MarketDataSection(sections, this, holder));
        if (SecType.isBond(SecType.fromCode(m_record.secType()))) {
            showSection(new BondGeneralSection(sections, this, holder));
            showSection(new BondDescriptionSectionWrapper(sections, this, holder));
            showSection(new BondFeaturesSectionWrapper(sections, this, holder));
        }
        showSection(new OrdersCdSectionWrapper(sections, this, holder));
        new RelatedPositionsSection(sections, this, holder).create();
        setContentView(scroll);
    }

    /** The trade panel's buttons: the chart button before Buy and Sell. */
    protected cylerel.activity.contractdetails.BaseButtonsPanelAdapter createButtonsPanel(ContractDetails2Panel panel) {
        return new ButtonsPanelSection(panel);
    }

    /** The position fields the position section shows besides its own (PositionSection.buttonTypes). */
    private static final FieldSet POSITION_FIELDS = new FieldSet(FieldIds.HAS_POSITION, FieldIds.AVG_PRICE, FieldIds.UNREALIZED_PNL,
            FieldIds.DAILY_PNL, FieldIds.LAST_PRICE, FieldIds.CURRENCY);

    /** A position in the contract shows in the position section (built at the first one), which follows the record; a closed one hides it. */
    private void updatePosition(Record record) {
        String size = record.position();
        boolean held = record.hasPosition() && StringUtils.isNotEmpty(size);
        if (m_positionSection != null) {
            m_positionSection.updateVisibility(held);
        }
        if (m_sectionsView == null || !held) {
            return;
        }
        if (m_positionSection == null) {
            m_positionSection = PositionSection.createBulleted(getString(cylerel.app.R.string.CD_POSITION_TITLE), m_sectionsView, this, m_holder);
            m_positionSection.create();
        }
        m_positionSection.updateFromPosition(record, positionOf(record));
    }

    /** The record's position as the position section shows it (in the selected account). */
    private static portfolio.PortfolioPosition2 positionOf(Record record) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            account.Account account = Control.getInstance().getSelectedAccount();
            json.put("position", record.position());
            json.put("account", account != null ? account.getAccountId() : null);
            json.put("title", record.getSymbol());
            json.put("currency", record.getCurrency());
            json.put("avgPrice", record.getString(FieldIds.AVG_PRICE));
            json.put("marketPrice", record.lastPrice());
            json.put("marketValue", record.getString(FieldIds.MARKET_VALUE));
            json.put("pnl", record.getUnrealizedPnl());
            json.put("latestPnl", record.getString(FieldIds.DAILY_PNL));
            double size = Double.parseDouble(record.position().replace(",", "").trim());
            json.put("closable", size != 0);
        } catch (org.json.JSONException | NumberFormatException e) {
            // a position that does not read as a number cannot be closed
        }
        return new portfolio.PortfolioPosition2(json);
    }

    @Override
    public void updatePartitionAllocations() {
        if (m_sectionsView != null) {
            m_sectionsView.requestLayout();
        }
    }

    @Override
    public void rollPosition() {
        createOrder('B', true, PositionSection.getPosition(m_positionSection));
    }

    @Override
    public void exitStrategy(String strategy) {
        // as the post-trade screen opens it: the contract goes with the exit side, no parent order (a position)
        ContractDetailsOrderHelper.showExitStrategy(this, createSubscriptionKey(), ContractDetailsData.fromRecord(m_record), null,
                control.OrderSide.fromSide(closingSide()));
    }

    /** The side that closes the record's position: sell a long one, buy a short one. */
    private char closingSide() {
        return getPosition() < 0 ? 'B' : 'S';
    }

    @Override
    public void createOrder(char side, boolean closing, portfolio.PortfolioPosition2 position) {
        // closing a position: the first-commit close path (the position's size, its closing side, the close flag)
        if (closing && position != null && position.position() != null) {
            new ContractDetailsOrderHelper(this, ContractDetailsData.fromRecord(m_record)).createClosePositionOrder2(position.position());
            return;
        }
        startActivity(cylerel.shared.activity.orders.BaseOrderEditFragment.getStartIntent(this, null, null,
                ContractDetailsData.fromRecord(m_record), closing ? closingSide() : side, null, "ContractDetails",
                m_record.marketDataAvailability()));
    }

    @Override
    public void exerciseOption() {
        startActivity(new android.content.Intent(this, app.broker.AppServices.getRouter().optionExerciseListActivity()));
    }

    @Override
    public void onExchangePosition() {
        cylerel.activity.converter.ConverterActivity.startActivity(this, m_record.getSymbol());
    }

    /** Once the record knows the contract's type, the sections that wait for it show their content for it. */
    private void applyContractType(Record record) {
        SecType secType = SecType.fromCode(record.secType());
        if (SecType.isNullOrUnknown(secType)) {
            return;
        }
        for (BaseCdSectionWrapper section : new java.util.ArrayList<>(m_sections.values())) {
            if (!section.hasContractType()) {
                section.setContractType(secType);
            }
        }
    }

    /** Builds a section into the screen and makes its subscription (resumed and paused with the screen). */
    private void showSection(BaseCdSectionWrapper section) {
        section.create();
        section.getSectionSubscription();
    }

    /** The screen's subscription, made for the screen's contract (null without a contract). */
    @Override
    public ContractDetailsSubscription2 getSubscription() {
        if (m_subscription == null && !isFinishing()) {
            if (m_record == null) {
                m_record = findRecord();
            }
            if (m_record != null) {
                m_subscription = new ScreenSubscription(this, m_record);
            }
        }
        return m_subscription;
    }

    /** The sections' subscriptions (children of the screen's). */
    private java.util.List<BaseSubscription> sectionSubscriptions() {
        ContractDetailsSubscription2 subscription = m_subscription;
        return subscription == null ? java.util.Collections.<BaseSubscription>emptyList()
                : new java.util.ArrayList<BaseSubscription>(subscription.sections.values());
    }

    /** The contract's record: the one the opener handed over, else Control's for the conidEx. */
    public Record findRecord() {
        ContractDetailsData data = ContractDetailsData.fromIntent(getIntent());
        if (data != null && data.record() != null) {
            return data.record();
        }
        String conidEx = data != null ? data.conidEx() : getIntent().getStringExtra(EXTRA_CONID_EXCHANGE);
        if (StringUtils.isEmpty(conidEx)) {
            return null;
        }
        return Control.getInstance().buildRecordForRequest(new ConidExchange(conidEx));
    }

    /** While a child screen (order ticket ...) is on top the quote keeps streaming. */
    @Override
    public void childNavigation(boolean child) {
        m_childNavigation = child;
    }

    @Override
    public void onResumeGuarded() {
        m_childNavigation = false;
        // The sections listen first, so the record's request (sent when the screen's listener comes) has their fields too.
        for (BaseSubscription section : sectionSubscriptions()) {
            section.resumeActivity(this);
        }
        if (m_record != null) {
            m_record.addListener(m_recordListener, true);
            Control.getInstance().sendRecordUpdate(m_record);
            m_infoPanel.update(m_record);
            m_tradePanel.update();
        }
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onResume();
        }
    }

    @Override
    public void onPauseGuarded() {
        for (BaseSubscription section : sectionSubscriptions()) {
            section.pauseActivity(this);
        }
        if (m_record != null && !m_childNavigation && m_record.removeListener(m_recordListener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    @Override
    public void onDestroyGuarded() {
        s_screens--;
        for (BaseCdSectionWrapper section : new java.util.ArrayList<>(m_sections.values())) {
            section.release();
        }
        for (BaseSubscription section : sectionSubscriptions()) {
            section.detachActivity(this, isFinishing());
        }
        if (m_record != null && m_record.removeListener(m_recordListener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    public Record record() {
        return m_record;
    }

    /** The section of the screen with that key (section id), or null when it is not shown. */
    public BaseCdSectionWrapper getSection(String key) {
        return m_sections.get(key);
    }

    void addSection(BaseCdSectionWrapper section) {
        m_sections.put(section.getKey(), section);
    }

    void removeSection(BaseCdSectionWrapper section) {
        if (m_sections.get(section.getKey()) == section) {
            m_sections.remove(section.getKey());
        }
    }

    /** The adapter of the orders table a section bound to the screen, null when none. */
    public ListAdapter adapter() {
        return m_tableAdapter;
    }

    /** A section shows its orders table in the screen: the list shows the adapter's rows while the screen is bound. */
    public void bindTable(ListView list, ListAdapter adapter) {
        m_tableView = list;
        m_tableAdapter = adapter;
        bindTable();
    }

    /** The table's list shows the adapter's rows again (the screen is shown). */
    public void bindTable() {
        if (m_tableView != null && m_tableView.getAdapter() != m_tableAdapter) {
            m_tableView.setAdapter(m_tableAdapter);
        }
    }

    /** The table's list lets go of the adapter (the screen is no longer shown). */
    public void unbindTable() {
        if (m_tableView != null) {
            m_tableView.setAdapter(null);
        }
    }

    /** The orders table's rows changed: its list is sized to them again. */
    @Override
    public void updateContactOrders() {
        if (m_tableView != null && m_tableAdapter instanceof android.widget.BaseAdapter) {
            cylerel.shared.util.BaseUIUtil.updateListHeight((android.widget.BaseAdapter) m_tableAdapter, m_tableView, true);
        }
    }

    /** Opens the sheet of one of the contract's orders (modify, cancel, exit strategy). */
    public void showOrderBottomSheet(orderlist.LiveOrderRow row) {
        orders.OrderRecord2 order = row.getOrder();
        cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet sheet = new cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet();
        sheet.initOrder(row, ContractDetailsData.fromRecord(m_record), order != null && order.isExitStrategyToolAvailable());
        sheet.show(getSupportFragmentManager(), cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet.TAG);
        m_orderSheet = sheet;
        m_orderSheetOrderId = row.orderId();
    }

    /**
     * The orders changed (rowCount rows now): an order sheet that is open shows its order's new state (the sheet
     * closes itself for a finished order); its order gone from the rows, it closes.
     */
    public void updateOrderBottomSheetIfNeeded(int rowCount) {
        cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet sheet = m_orderSheet;
        if (sheet == null || !sheet.isAdded()) {
            m_orderSheet = null;
            return;
        }
        ContractDetailsSubscription2 subscription = m_subscription;
        java.util.List rows = rowCount > 0 && subscription != null ? subscription.getLiveOrdersTableModel().getRows() : java.util.Collections.emptyList();
        for (Object row : rows) {
            if (row instanceof app.orders.OrderRow && m_orderSheetOrderId != null && m_orderSheetOrderId.equals(((app.orders.OrderRow) row).orderId())) {
                sheet.updateOrder((app.orders.OrderRow) row);
                return;
            }
        }
        if (!sheet.isStateSaved()) {
            sheet.dismiss();
        }
        m_orderSheet = null;
    }

    /** Opens the delivery intent screen of the contract (a future's delivery). */
    @Override
    public void onDeliveryIntent() {
        cylerel.activity.contractdetails.ContractDetailsActUtils.openActivityForRecord(this, m_record, ContractDetailsData.fromRecord(m_record),
                cylerel.activity.futuredelivery.DeliveryIntentActivity.class, null);
    }

    /** The listener keeping the screen's quote panel live from the record. */
    public RecordListener recordListenable() {
        return m_recordListener;
    }

    /** The position held in the contract (negative: short), 0 when none or not known. */
    public double getPosition() {
        String position = m_record != null ? m_record.position() : null;
        if (StringUtils.isEmpty(position)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(position.replace(",", "").trim());
        } catch (NumberFormatException e) {
            logger().err("Position not a number: " + position);
            return 0.0;
        }
    }

    public ContractDetails2Panel tradePanel() {
        return m_tradePanel;
    }

    public ContractInfoPanel infoPanel() {
        return m_infoPanel;
    }

    /** The sections keep their state (e.g. expanded) with the screen's. */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onSaveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onRestoreState(savedInstanceState);
        }
    }

    /** A section shows other fields now: its subscription asks for them (when subscribed). */
    @Override
    public void onSectionChanged(BaseCdSectionWrapper section) {
        ContractDetailsSubscription2 subscription = m_subscription;
        Object sectionSubscription = subscription != null ? subscription.sections.get(section.getKey()) : null;
        if (sectionSubscription instanceof ContractDetailsSubscription) {
            ((ContractDetailsSubscription) sectionSubscription).setRefreshRequired(true);
        }
    }

    /** The table of the related positions section, null when the section is not shown. */
    public BaseTableRow getRelatedPositionsTableModelAdapter() {
        BaseCdSectionWrapper section = getSection(CdSection.RELATED_POSITIONS.getId());
        return section instanceof RelatedPositionsSection ? ((RelatedPositionsSection) section).getAdapterModel() : null;
    }

    @Override
    public boolean launchedFromContractDetails() {
        return s_screens > 1;
    }

    /** The contract's heading (its title, else its symbol). */
    @Override
    public CharSequence headerTitle() {
        String title = m_record != null ? ContractDetailsHolder.title(m_record) : null;
        return StringUtils.isNotEmpty(title) ? title : m_record != null ? m_record.getSymbol() : "";
    }

    /** No watchlist of a combo's legs can be opened from this screen (it shows no combo legs section). */
    @Override
    public void openLegsWatchList() {
        logger().warning("openLegsWatchList: no legs watchlist on this screen");
    }

    /** The screen's subscription: the contract's chart (read-only: the screen has no chart trader), its orders and sections, and its quote again when the connection comes back. */
    public static class ScreenSubscription extends ContractDetailsSubscription2 {
        public ScreenSubscription(ContractDetailsActivity2 activity, Record record) {
            super(activity, record);
        }

        @Override
        public ChartView.Mode getChartMode() {
            return ChartView.Mode.readonly;
        }

        /** The connection came back: the contract's quote is asked of the server again, as the screen's resume asks it. */
        @Override
        public void onResubscribed() {
            Control.getInstance().sendRecordUpdate(record());
        }
    }

    /**
     * The contract's heading and quote in the panel: symbol, description, last price with its
     * change, bid x ask. Views it finds in the panel by tag are reused; missing ones are added.
     */
    public static class ContractInfoPanel {
        public static final String SYMBOL = "cd_symbol";
        public static final String DESCRIPTION = "cd_description";
        public static final String LAST = "cd_last";
        public static final String CHANGE = "cd_change";
        public static final String BID_ASK = "cd_bid_ask";
        /** The fields the panel shows, streamed while it is shown. */
        public static final FieldSet FIELDS = new FieldSet(FieldIds.SYMBOL, FieldIds.CONTRACT_DESCRIPTION, FieldIds.LAST_PRICE,
                FieldIds.CHANGE, FieldIds.BID, FieldIds.ASK);

        private final TextView m_symbol;
        private final TextView m_description;
        private final TextView m_last;
        private final TextView m_change;
        private final TextView m_bidAsk;

        public ContractInfoPanel(View panel, Activity activity, Record record) {
            m_symbol = text(panel, activity, SYMBOL);
            m_description = text(panel, activity, DESCRIPTION);
            m_last = text(panel, activity, LAST);
            m_change = text(panel, activity, CHANGE);
            m_bidAsk = text(panel, activity, BID_ASK);
            m_symbol.setTextSize(22);
            m_last.setTextSize(18);
            if (record != null) {
                update(record);
            }
        }

        private static TextView text(View panel, Activity activity, String tag) {
            View found = panel.findViewWithTag(tag);
            if (found instanceof TextView) {
                return (TextView) found;
            }
            TextView view = new TextView(activity);
            view.setTag(tag);
            if (panel instanceof ViewGroup) {
                ((ViewGroup) panel).addView(view);
            }
            return view;
        }

        public void update(Record record) {
            m_symbol.setText(record.getSymbol());
            m_description.setText(record.contractDescription());
            m_last.setText(orDash(record.getLastPrice()));
            m_change.setText(orDash(record.getChangeText()));
            m_bidAsk.setText(orDash(record.getBid()) + " x " + orDash(record.getAsk()));
        }

        private static String orDash(String value) {
            return StringUtils.isEmpty(value) ? "-" : value;
        }

        public CharSequence lastText() {
            return m_last.getText();
        }

        public CharSequence symbolText() {
            return m_symbol.getText();
        }
    }
}
