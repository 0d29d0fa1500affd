/*
 * Shows the details of one trade. onCreateGuarded reads the symbol, trade info and security type
 * from the intent extras and wires up the list, header and top panel. Each onTradeDetailsUi call
 * then rebuilds the adapter's rows from a TradeDetails, refreshes the record, logo and
 * descriptions, and can reveal the liquidation and recurring-investment panels. A shared loader
 * supplies the company logo: it is requested at most once per activity, its callback is registered
 * on each record update and removed in onDestroyGuarded. The back, pause, privacy-toggle and logo
 * code all share the top panel holder, which is created only at the end of onCreateGuarded.
 */
package cylerel.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import control.Control;
import control.ControlFlags;
import control.Record;

import util.StringUtils;

import app.trades.impact.ImpactOrderRow;

import dc.TradeDetails;

import detailspanel.TradeDetailsPanelBase;

import cylerel.activity.trades.BaseTradeDetailsActivity;
import cylerel.activity.trades.InfoTable;
import cylerel.activity.trades.TradeRowItem;
import cylerel.app.R;
import cylerel.shared.logos.CompanyLogoLoader;
import cylerel.shared.ui.CheckableImageView;
import cylerel.shared.ui.component.PrivacyDisplayMode;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TwsUiUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import impacthistory.ImpactTradeDetailsSubscription;

import orders.OrderSubscription;

import remotefileloader.FileLoader;

import strings.ResourceStrings;

import trading.format.OrderTextFormat;

import utils.DeviceUtils;

import app.contract.SecType;

public class ImpactTradeDetailsActivity extends BaseTradeDetailsActivity<ImpactTradeDetailsSubscription>{

    /**
     * Adapter whose row list onTradeDetailsUi clears and refills on every update.
     */
    private TradeDetailsAdapter m_adapter;
    /**
     * Comes from the intent extras and is UNKNOWN when there are none; setDescriptions branches on
     * it rather than on the type in TradeDetails.
     */
    private SecType m_secType;
    private String m_symbol;
    private TopPanelHolder m_topPanelHolder;
    private View m_liquidationWarningContainer;
    /**
     * Intent text appended after the formatted description for trades that are neither options nor
     * forex.
     */
    private String m_tradeInfo;
    /**
     * Becomes true once a logo request is sent, so later record updates only reload the logo
     * instead of requesting it again.
     */
    private boolean m_logoRequested = false;
    private TextView m_mainDescription;
    private TextView m_secondaryDescription;
    private View m_botomPannel;
    private View m_manageRecInv;

    @Override
    public int contentViewId() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onBackPressed() {
        // The holder, built in onCreateGuarded, is told about the back press before the base back
        // handling runs.
        m_topPanelHolder.onBack();
        super.onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // transaction fees tooltip dialog
        if (id == 203) {
            // Builds a cancelable message dialog with the fees tooltip text, a Done button and the
            // transaction-fees title; 203 is also the value the transaction-fee row carries when
            // the tooltip flag is on.
            Dialog dialog = BaseUIUtil.createMessageDialog(this, ResourceStrings.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT), R.string.DONE, 0, null, null, ResourceStrings.getString(R.string.TRANSACTION_FEES));
            dialog.setCancelable(true);
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Table adapter over the detail row layout that starts from an empty InfoTable; its rows are
     * replaced through getRows() in onTradeDetailsUi.
     */
    public static class TradeDetailsAdapter extends TableAdapter {
        public TradeDetailsAdapter(final Activity activity){
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new InfoTable(new String[0]));
        }
    }

    @Override
    public ImpactTradeDetailsSubscription createSubscription(String account, String tradeId) {
        // Each subscription is keyed by the account, the trade id and a key from
        // createSubscriptionKey.
        return new ImpactTradeDetailsSubscription(account, tradeId, createSubscriptionKey());
    }

    /**
     * Top panel that ignores applyRecord; updateDescriptions fills its titles and side views
     * instead.
     */
    public static class TopPanelHolder extends TradeDetailsPanelBase {
        public TopPanelHolder(Activity activity, ViewGroup contentGroup, ViewGroup container, SecType secType) {
            super(activity, contentGroup, container, secType);
        }

        @Override
        public void applyRecord(Record rec) {
            //do nothing
        }

        /**
         * Forex trades get their text from showFxDescription. Other types put the same text into
         * both titles: either the plain symbol or, when useExtendedSymbol agrees, a two-part text
         * of symbol plus trade description.
         */
        public void updateDescriptions(String m_symbol, TradeDetails details) {
            CharSequence cs = m_symbol;
            final SecType secType = SecType.fromCode(details.getSecType());

            if(SecType.isForex(secType)){
                showFxDescription(m_symbol, details.getDescription(), details.getExchange());
            }else{
                // When activity is null, cs stays the raw symbol passed in, with no extended text
                // and no formatSymbol.
                if (activity != null) {
                    if (TwsUiUtils.useExtendedSymbol(Boolean.TRUE, details.getExchange(), details.getSecType(), null, details.getSide(), details.getExpiry(),
                            secType.getCode()))
                        cs = TwsUiUtils.buildSizedTwoPartText(activity, m_symbol, BaseUIUtil.getTradeDescription(activity, details));
                    cs = BaseUIUtil.formatSymbol(cs);
                }

                TextView primaryDesctiprion = primaryTitle;
                if(primaryDesctiprion != null)
                    primaryDesctiprion.setText(cs);

                TextView secondaryDesctiprion = secondaryTitle;
                if(secondaryDesctiprion != null)
                    secondaryDesctiprion.setText(cs);
            }

            // These side updates run for every security type, forex included.
            BaseUIUtil.showSide(primarySideView, details.getSide());
            BaseUIUtil.showSide(secondarySideView, details.getSide());
        }
    }

    /**
     * Registers the logo callback. It requests the original-size logo only on the first call that
     * has a record with a non-empty logo key, then loads whatever logo is available for the
     * current record.
     */
    private void initCompanyLogo() {
        Record cmp = getSubscription().getRecord();
        CompanyLogoLoader.getInstance().addCallback(m_companyLogoCallback);

        // A null record or an empty logo key leaves m_logoRequested false, so a later update can
        // still send the request.
        if (cmp != null && StringUtils.isNotEmpty(cmp.getLogoKey()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().requestLogo(cmp, CompanyLogoLoader.CompanyLogoType.ORIGINAL);
            m_logoRequested = true;
        }

        setCompanyLogo(cmp);
    }

    private void setCompanyLogo(final Record cmp) {
        // The top panel holder's hash code is passed as the load key; a null result leaves the
        // current logo in place.
        CompanyLogoLoader.getInstance().loadLogo (
                cmp,
                CompanyLogoLoader.CompanyLogoType.ORIGINAL,
                m_topPanelHolder.hashCode(),
                (result) -> {
                    if (result != null)
                        m_topPanelHolder.setLogo(result);
                }
        );
    }

    @Override
    public void updateFromRecord(final Record rec) {
        // View changes and the logo setup are posted with runOnUiThread, so this method can be
        // called from any thread.
        runOnUiThread(() -> {
            m_topPanelHolder.updateFromRecord(rec, m_symbol);
            initCompanyLogo();
        });
    }

    /**
     * Runs when the loader reports a logo and reloads it for the subscription's current record on
     * the UI thread.
     */
    private final FileLoader.CompanyLogoCallback m_companyLogoCallback = (requestedSymbol, requestedLogoInfo) ->
            runOnUiThread(() -> setCompanyLogo(getSubscription().getRecord()));

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeDetailsAdapter(this);
        ListView list = findViewById(R.id.trade_list);
        list.setAdapter(m_adapter);

        // The header is inflated with the list as parent but not attached, then added as a header
        // view so it scrolls with the rows.
        View header = getLayoutInflater().inflate(R.layout.impact_trade_detail_header, list, false);
        list.addHeaderView(header);
        list.setNestedScrollingEnabled(true);

        m_mainDescription = header.findViewById(R.id.description);
        m_secondaryDescription = header.findViewById(R.id.description_2);

        m_botomPannel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        // With no extras, the symbol and trade info become empty strings and the type becomes
        // UNKNOWN; with extras but a missing key, Bundle.getString returns null.
        final Bundle extras = getIntent().getExtras();
        m_symbol = extras != null ? extras.getString("cylerel.trade.symbol"): "";
        m_tradeInfo = extras != null ? extras.getString("cylerel.trade.info"): "";
        m_secType = extras != null
                ? SecType.fromCode(extras.getString("cylerel.activity.secType"))
                : SecType.UNKNOWN;

        m_liquidationWarningContainer = header.findViewById(R.id.liquidation_container);
        m_liquidationWarningContainer.setOnClickListener( v -> onLqtClicked());
        // Created only after m_secType is read, because the constructor receives it; the same
        // content view serves as both content group and container.
        m_topPanelHolder = new TopPanelHolder(this, (ViewGroup) contentView(), (ViewGroup) contentView(), m_secType);
    }

    @Override
    public void onDestroyGuarded() {
        // The callback is removed before base teardown so the loader stops posting logo updates to
        // this activity.
        CompanyLogoLoader.getInstance().removeCallback(m_companyLogoCallback);
        super.onDestroyGuarded();
    }

    /** Need update description fields */
    @Override
    public void onTradeDetailsUi(TradeDetails td, boolean isLiquidity) {

        // Reads all fields first, then builds the record, rows and panels. Each row is added only
        // when its value is non-empty, and the order of the add calls is the order the rows appear
        // on screen.
        final String avgPrice = td.getAvgPrice();
        final String comission = td.getExchange();
        final String account = td.getAccount();
        final String name = td.getName();
        final String execid = td.getExecId();
        final String extOrderId = td.getExchOrderId();
        final String orderId = td.getOrderId();
        final boolean openBottomPanel = td.hasRecurringInvestment();
        final String time = OrderTextFormat.formatDate(td, Calendar.getInstance());
        final String bid = OrderTextFormat.formatBid(td);
        final String ask = OrderTextFormat.formatAsk(td);
        final String last = OrderTextFormat.formatLast(td);
        final String vat = OrderTextFormat.formatNumber(td.getVat());
        final String totalToPay = OrderTextFormat.formatNumber(td.getTotalToPay());
        final String transactionFee = OrderTextFormat.formatNumber(td.getTransactionFee());
        final String ccy = td.getCurrency();


        // The record is rebuilt from the contract code on every details update, then passed to
        // updateFromRecord, which refreshes the top panel and logo on the UI thread.
        getSubscription().setRecord(Control.getInstance()
                .buildRecordByCode(td.getContractCode()));
        updateFromRecord(getSubscription().getRecord());

        // The adapter's own row list; clearing it drops the previous update's rows, and the new
        // rows show only after notifyDataSetChanged below.
        List ul = m_adapter.getRows();
        ul.clear();
        // The liquidation container is revealed only when the features support LQT and isLiquidity
        // is true.
        boolean showLQTDialog = Control.getInstance().getFeatures().isSupportLQT() && isLiquidity;

        setDescriptions(td, isLiquidity);


        // Account is the only row shown with MASK privacy mode; price and identifier rows use
        // NORMAL, and the amount rows from ask onward use HIDE.
        if (StringUtils.isNotEmpty(account)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.ACCOUNT),
                    account,
                    cylerel.shared.ui.component.PrivacyDisplayMode.MASK,
                    true)));
        }

        if (StringUtils.isNotEmpty(avgPrice)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.AVG_PX_LABEL_LONG),
                    DeviceUtils.formatWithCurrency(ccy, avgPrice),
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    true)));
        }

        if (StringUtils.isNotEmpty(comission)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.EXCHANGE),
                    comission,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    false)));
        }

        if (StringUtils.isNotEmpty(time)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.TIME),
                    time,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    false)));
        }

        if (StringUtils.isNotEmpty(name)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.NAME),
                    name,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    false)));
        }

        if (StringUtils.isNotEmpty(ask)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.NET_AMOUNT),
                    DeviceUtils.formatWithCurrency(ccy, ask),
                    cylerel.shared.ui.component.PrivacyDisplayMode.HIDE,
                    true)));
        }

        // With the fees tooltip flag on, the row built from bid is left out and the
        // transaction-fee row carries the dialog id instead.
        final boolean hideTransactionFee = ControlFlags.useTransactionFeesTooltip();
        if (StringUtils.isNotEmpty(bid) && !hideTransactionFee) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(td.isRegulatoryFee() ? R.string.REGULATORY_FEE: R.string.COMMISSION),
                    DeviceUtils.formatWithCurrency(ccy, bid),
                    cylerel.shared.ui.component.PrivacyDisplayMode.HIDE,
                    true)));
        }

        if ((StringUtils.isNotEmpty(transactionFee))) {

            // The row carries 203, the id that onCreateDialog turns into the fees message dialog,
            // only when the tooltip flag is on; otherwise it carries null.
            final Integer transactionFeeDialogId = hideTransactionFee
                    ? Integer.valueOf(203): null;
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.TRANSACTION_FEES),
                    DeviceUtils.formatWithCurrency(ccy, transactionFee),
                    PrivacyDisplayMode.HIDE,
                    true)
                    .setWidth(transactionFeeDialogId)
            ));
        }

        if (StringUtils.isNotEmpty(vat)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.VALUE_ADDED_TAX),
                    DeviceUtils.formatWithCurrency(ccy, vat),
                    cylerel.shared.ui.component.PrivacyDisplayMode.HIDE,
                    true)));
        }

        if (StringUtils.isNotEmpty(totalToPay)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.TOTAL_TO_PAY),
                    DeviceUtils.formatWithCurrency(ccy, totalToPay),
                    cylerel.shared.ui.component.PrivacyDisplayMode.HIDE,
                    true)));
        }

        if (StringUtils.isNotEmpty(last)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.REALIZED_PNL),
                    DeviceUtils.formatWithCurrency(ccy, last),
                    cylerel.shared.ui.component.PrivacyDisplayMode.HIDE,
                    true)));
        }

        // Order ID
        if (StringUtils.isNotEmpty(orderId)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.ORDER_ID),
                    orderId,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    true)));
        }

        // Exec ID
        if (StringUtils.isNotEmpty(execid)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.EXCH_EXEC_ID),
                    execid,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    true)));
        }

        // Ext Order ID
        if (StringUtils.isNotEmpty(extOrderId)) {
            ul.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.EXCH_ORDER_ID),
                    extOrderId,
                    cylerel.shared.ui.component.PrivacyDisplayMode.NORMAL,
                    true)));
        }

        // Only switched to visible here; when the condition is false, the container keeps whatever
        // visibility it already had.
        if (showLQTDialog)
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);

        // Called once all standard rows are in ul and before the adapter is notified.
        addContractClarificationRow(td, m_adapter, ul);

        // The top panel titles use the symbol from the intent extras, not one from the trade
        // details.
        m_topPanelHolder.updateDescriptions(m_symbol, td);
        m_adapter.notifyDataSetChanged();

        // Like the liquidation container, the bottom panel is only ever made visible; its button
        // asks the subscription to manage the recurring investment.
        if (openBottomPanel) {
            m_botomPannel.setVisibility(View.VISIBLE);
            View.OnClickListener openDialog = (view) ->  getSubscription().manageRecurringInvestment();
            m_manageRecInv.setOnClickListener(openDialog);
        }
    }

    /**
     * Types that are neither options nor forex show the formatted description, a space and
     * m_tradeInfo in the main view and hide the second view; options and forex hand both views to
     * ImpactOrderRow.bindDescriptions.
     */
    private void setDescriptions(TradeDetails td, boolean isLiquidity) {
        if (!SecType.isOptions(m_secType) && !SecType.isForex(m_secType)) {
            if (m_mainDescription != null)
                m_mainDescription.setText(TextUtils.concat(
                        OrderTextFormat.formatDescription(td, isLiquidity),
                        " ",
                        m_tradeInfo));

            if (m_secondaryDescription != null)
                m_secondaryDescription.setVisibility(View.GONE);
        }else{
            ImpactOrderRow.bindDescriptions(getContext(), td, m_mainDescription, m_secondaryDescription);
        }
    }


    @Override
    public List<CheckableImageView> privacyModeToggles() {
        final TopPanelHolder topPanelHolder = m_topPanelHolder;
        // Returns an empty list while the holder has not been created yet.
        return topPanelHolder != null ? topPanelHolder.getPrivacyToggles(): Collections.emptyList();
    }

    @Override
    public void onOrderStatusUpdate(OrderSubscription orderSubscription, boolean nonEmpty) {
       //do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause is forwarded to the holder after the base pause.
        m_topPanelHolder.onPause();
    }
}
