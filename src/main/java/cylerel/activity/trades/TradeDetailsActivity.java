/*
 * Shows the details of one executed trade: a header with status panels and action buttons, a table
 * of labelled trade fields, and a price panel for the traded instrument. The subscription created
 * by createSubscription delivers data through callbacks. onTradeDetailsUi rebuilds the rows and
 * action buttons from a TradeDetails object, then builds a Record for the contract and passes it
 * to updateFromRecord. updateFromRecord stores that record on the UI thread and uses it to refresh
 * the price panel and the enabled state of the alert and close buttons. onOrderStatusUpdate later
 * enables or disables the order-based buttons, which exist only after onTradeDetailsUi has created
 * them.
 */
package cylerel.activity.trades;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;

import contractdetails.ContractDetailsData;

import control.Control;
import control.OrderSide;
import control.Record;

import dc.TradeDetails;

import trading.format.OrderTextFormat;

import cylerel.activity.contractdetails.PricePanelViewModel;
import cylerel.activity.contractdetails2.ContractDetailsOrderHelper;
import cylerel.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.component.Chevron;
import cylerel.shared.ui.component.ChevronView;
import cylerel.shared.ui.component.PrivacyDisplayMode;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.util.BaseUIUtil;

import java.util.Calendar;
import java.util.List;

import orders.OrderSubscription;

import strings.ResourceStrings;

import util.StringUtils;

import utils.DeviceUtils;
import utils.LogUtils;

import app.contract.ConidExchange;

/**
 * Also supplies the page config check, which only reports whether feedback is allowed.
 */
public class TradeDetailsActivity extends BaseTradeDetailsActivity implements PageConfigProvider {

    /**
     * Holds the rows built in onTradeDetailsUi. The list header is separate and does not count as
     * a row.
     */
    private TradeDetailsAdapter m_adapter;

    /**
     * Symbol from the launch intent. It is passed to the tax optimizer screen.
     */
    private String m_symbol;

    /**
     * Latest contract record, set only inside updateFromRecord. Until then the close, exit
     * strategy and alert click handlers do nothing, because each of them checks it for null.
     */
    private Record m_record;
    private TradePricePanel m_pricePanel;
    /**
     * Ensures the price panel link listener is attached once, with the first record received.
     */
    private boolean m_listenersSet = false;

    /**
     * The five action buttons below are recreated on each onTradeDetailsUi call, so these fields
     * always point at the latest buttons. The fields stay null while a button has not been
     * created.
     */
    private View m_closeButton;
    private View m_exitStrategyButton;
    private View m_duplicateOrderButton;
    private View m_oppositeOrderButton;
    private View m_createAlertButton;

    private View m_bottomPanel;
    private View m_manageRecInv;
    private ViewGroup m_tradeOrderDetailsPanel;
    private TextView m_tradeOrderDetailsDescription;
    private ChevronView m_tradeOrderDetailsChevron;

    private View m_liquidationWarningContainer;

    /**
     * There are two button containers, each with its own Flow. The trade-only one is used when the
     * trade has no order. The other sits under the collapsible order details panel.
     */
    private ViewGroup m_tradeOnlyActionsContainer;
    private Flow m_tradeOnlyActionsFlow;
    private ViewGroup m_tradeAndOrderActionsContainer;
    private Flow m_tradeAndOrderActionsFlow;

    // adds the action to the correspondent container
    private View addTradeAction(ViewGroup orderActionsContainer, Flow orderActionsFlow, int iconRes, int textRes) {
        // The button is inflated without being attached so it can receive a generated id first. A
        // Flow tracks its views by id, which is why the id must exist before the view is added to
        // the container and the Flow.
        View orderActionsButton = getLayoutInflater().inflate(
                R.layout.trade_details_order_action_button,
                orderActionsContainer,
                false
        );
        orderActionsButton.setId(View.generateViewId());
        orderActionsContainer.addView(orderActionsButton);
        orderActionsFlow.addView(orderActionsButton);

        ImageView tradeActionIcon = orderActionsButton.findViewById(R.id.trade_action_icon);
        tradeActionIcon.setImageResource(iconRes);

        TextView tradeActionText = orderActionsButton.findViewById(R.id.trade_action_text);
        tradeActionText.setText(textRes);
        return orderActionsButton;
    }

    @Override
    public int contentViewId() {
        return R.layout.trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back_3dot;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // The adapter starts with an empty table. The rows appear when the first trade details
        // callback fills it.
        m_adapter = new TradeDetailsAdapter(this);
        ListView tradeList = findViewById(R.id.trade_list);
        tradeList.setAdapter(m_adapter);

        if (Control.instance().getFeatures().isSupportLQT()) {
            // The third lambda argument is the raw list position, which counts the header.
            // Subtracting the header count gives the row index, so a click on the header gives a
            // negative value and is ignored.
            tradeList.setOnItemClickListener((AdapterView<?> parent, View view, int headerViews, long id) -> {
                int position = headerViews - tradeList.getHeaderViewsCount();

                if (position >= 0 && ((InfoTable.InfoRow) m_adapter.getItem(position)).isLqtRow()) {
                    onLqtClicked();
                }
            });
        }

        View header = getLayoutInflater().inflate(R.layout.trade_detail_header, tradeList, false);
        tradeList.addHeaderView(header);
        tradeList.setNestedScrollingEnabled(true);

        // Extract intent parameters
        Bundle intentOptions = getIntent().getExtras();
        String info;
        // When extras are missing both values fall back to the empty string. A missing key can
        // still give null here.
        m_symbol = (intentOptions != null) ? intentOptions.getString("cylerel.trade.symbol") : "";
        info = (intentOptions != null) ? intentOptions.getString("cylerel.trade.info") : "";

        // Initialize UI components
        BaseUIUtil.setupSimulatedTradingWatermark((TextView) header.findViewById(R.id.watermark_text));
        // The liquidation warning is only ever made visible, in onTradeDetailsUi. It is never
        // hidden again.
        m_liquidationWarningContainer = header.findViewById(R.id.liquidation_container);

        m_tradeOrderDetailsPanel = header.findViewById(R.id.trade_order_details_panel);
        m_tradeOrderDetailsDescription = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_description);
        m_tradeOrderDetailsChevron = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_chevron);
        // The two containers are looked up in the header, and each has a child with the same
        // trade_actions_flow id. Searching inside each container therefore returns that
        // container's own Flow.
        m_tradeAndOrderActionsContainer = header.findViewById(R.id.trade_order_action_buttons);
        m_tradeAndOrderActionsFlow = m_tradeAndOrderActionsContainer.findViewById(R.id.trade_actions_flow);

        m_tradeOnlyActionsContainer = header.findViewById(R.id.trade_only_action_buttons);
        m_tradeOnlyActionsFlow = m_tradeOnlyActionsContainer.findViewById(R.id.trade_actions_flow);

        m_bottomPanel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        // The intent's info text becomes the info line of the price panel.
        m_pricePanel = new TradePricePanel(this, findViewById(R.id.pricePanel), info);
    }

    // Handle order status update
    @Override
    public void onOrderStatusUpdate(OrderSubscription order, boolean statusChanged) {
        // Order actions are enabled only when the status has not changed, an order exists, and it
        // is not event trading. Example: an order that exists but with statusChanged true disables
        // the exit strategy, duplicate and opposite buttons.
        boolean hasActiveOrder = false;
        boolean hasFirstOrder = order.hasOrder();
        if (hasFirstOrder) {
            hasActiveOrder = !order.isEventTrading();
        }
        boolean enableOrderActions = !statusChanged && hasFirstOrder && hasActiveOrder;

        BaseUIUtil.setEnabled(m_exitStrategyButton, enableOrderActions);
        BaseUIUtil.setEnabled(m_duplicateOrderButton, enableOrderActions);
        BaseUIUtil.setEnabled(m_oppositeOrderButton, enableOrderActions);
    }

    public static class TradeDetailsAdapter extends TableAdapter {
        public TradeDetailsAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new InfoTable(new String[0]));
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // The exit strategy result is handled before the base class handles the activity result.
        ContractDetailsOrderHelper.handleExitStrategyResult(this, requestCode, resultCode, intent);
        super.onActivityResultGuarded(requestCode, resultCode, intent);
    }

    /**
     * With withOrder true the exit strategy opens only if the subscription's order record
     * currently has an order, otherwise the click does nothing. With withOrder false it opens
     * without an order.
     */
    private void onExitStrategyButtonClick(TradeDetails tradeDetails, boolean withOrder) {
        if (m_record != null) {
            ContractDetailsOrderHelper helper = new ContractDetailsOrderHelper(this, ContractDetailsData.fromRecord(m_record));

            if (withOrder) {
                OrderSubscription orderRecord = getSubscription().getOrderRecord();
                if (orderRecord != null && orderRecord.hasOrder()) {
                    ContractDetailsOrderHelper.showExitStrategyForOrder(this, helper.getData(), tradeDetails, tradeDetails.getOrder());
                }
            } else {
                ContractDetailsOrderHelper.showExitStrategyForOrder(this, helper.getData(), tradeDetails, null);
            }
        }
    }

    @Override
    public TradeDetailsSubscription createSubscription(String conIdEx, String m_exchange) {
        return new TradeDetailsSubscription(conIdEx, m_exchange, createSubscriptionKey());
    }

    // Handles the complex UI updates for trade details
    @Override
    public void onTradeDetailsUi(final TradeDetails tradeDetails, final boolean childTrade) {
        // These are read once up front. Every row below is added only when its value is non-empty,
        // so rows can be missing without leaving blank entries.
        Character strSide = tradeDetails.getSide();
        String strAction = tradeDetails.getAction();
        String size = tradeDetails.getSize();
        String totalSize = tradeDetails.getTotalSize();
        String currency = tradeDetails.getCurrency();
        String price = tradeDetails.getPrice();
        String exchange = tradeDetails.getExchange();
        String account = tradeDetails.getAccount();
        String name = tradeDetails.getName();
        String execId = tradeDetails.getExecId();
        String exchOrderId = tradeDetails.getExchOrderId();
        String orderId = tradeDetails.getOrderId();
        final String tradeAccount = tradeDetails.getTradeAccount();
        String time = OrderTextFormat.formatDate(tradeDetails, Calendar.getInstance());
        String commission = OrderTextFormat.formatBid(tradeDetails);
        String totalAmount = OrderTextFormat.formatAsk(tradeDetails);
        String realizedPnL = OrderTextFormat.formatLast(tradeDetails);
        boolean isBottomPanelNeeded = tradeDetails.hasRecurringInvestment();

        // adding all possible information
        List items = m_adapter.getRows();
        // Clearing the adapter's own row list means each callback replaces the table instead of
        // appending to it.
        items.clear();

        m_pricePanel.updateTradeDetails(tradeDetails);

        // A trade counts as a liquidation only when the LQT feature is on and the callback marks
        // it as a child trade.
        final boolean isLiquidationTrade = Control.instance().getFeatures().isSupportLQT() && childTrade;

        OrderSide side = null;
        if (strSide != null)
            side = OrderSide.fromCode(strSide);
        if (side != null) {
            // The side's display name replaces the action unless the side is combined and an
            // action text exists. Example: a plain buy with action text keeps only the side name.
            // A liquidation gets the abbreviation appended in brackets, and that takes priority
            // over the pending wording.
            if (!StringUtils.isNotEmpty(strAction) || !side.isCombined()) {
                strAction = side.getDisplayName();
            }

            if (isLiquidationTrade) {
                strAction += " (" + ResourceStrings.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
            }
            else if (tradeDetails.isPending()) {
                strAction = ResourceStrings.formatString(R.string.SIDE_PENDING, strAction);
            }
            // The Action row is enabled only for liquidation trades.
            TradeRowItem actionItem = TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(
                    ResourceStrings.getString(R.string.ACTION), strAction, PrivacyDisplayMode.NORMAL, false
            ).setEnabled(isLiquidationTrade));
            items.add(actionItem);
        }
        // combined sides show the total size, otherwise the plain size is shown
        if (StringUtils.isNotEmpty(totalSize) && side != null && side.isCombined())
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.SIZE), totalSize, PrivacyDisplayMode.NORMAL, false)));
        else if (!StringUtils.isEmpty(size))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.SIZE), size, PrivacyDisplayMode.NORMAL, false)));

        if (StringUtils.isNotEmpty(price))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.PRICE), DeviceUtils.withCurrency(currency, price), PrivacyDisplayMode.NORMAL, true)));
        if (StringUtils.isNotEmpty(exchange))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        if (StringUtils.isNotEmpty(time))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.TIME), time, PrivacyDisplayMode.NORMAL, false)));
        if (StringUtils.isNotEmpty(account))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.ACCOUNT), account, PrivacyDisplayMode.MASK, true)));
        if (StringUtils.isNotEmpty(name))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.NAME), name, PrivacyDisplayMode.NORMAL, false)));


        if (StringUtils.isNotEmpty(commission)) {
            // The same formatted value is labelled either as a regulatory fee or as a commission,
            // depending on the trade.
            int commissionOrRegFeeStringRes = tradeDetails.isRegulatoryFee() ? R.string.REGULATORY_FEE : R.string.COMMISSION;
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(commissionOrRegFeeStringRes), DeviceUtils.withCurrency(currency, commission), PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(totalAmount))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.NET_AMOUNT), DeviceUtils.withCurrency(currency, totalAmount), PrivacyDisplayMode.HIDE, true)));
        if (StringUtils.isNotEmpty(realizedPnL))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.REALIZED_PNL), DeviceUtils.withCurrency(currency, realizedPnL), PrivacyDisplayMode.HIDE, true)));

        if (StringUtils.isNotEmpty(execId))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.EXCH_EXEC_ID), execId, PrivacyDisplayMode.NORMAL, true)));
        if (StringUtils.isNotEmpty(exchOrderId))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));
        if (StringUtils.isNotEmpty(orderId))
            items.add(TradeRowItem.fromBuilder(new TradeRowItem.TradeRowItemBuilder(ResourceStrings.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));

        if (isLiquidationTrade) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }

        // The contract clarification row is added after all the field rows.
        addContractClarificationRow(tradeDetails, m_adapter, items);

        // With an empty trade account no lookup is made, so isTaxEligible ends up false.
        Account acc = StringUtils.isNotEmpty(tradeAccount) ? AllocationDataHolder.getAccount(tradeAccount) : null;
        boolean isTaxEligible = acc != null && acc.isTaxLotEligible();

        ViewGroup actionsContainer = m_tradeOnlyActionsContainer;
        Flow actionsFlow = m_tradeOnlyActionsFlow;

        // hasOrder means the trade carries an order. It decides which container gets the buttons
        // and whether the order details panel is shown.
        boolean hasOrder = tradeDetails.getOrder() != null;
        if (hasOrder) {
            actionsContainer = m_tradeAndOrderActionsContainer;
            actionsFlow = m_tradeAndOrderActionsFlow;

            m_tradeOrderDetailsDescription.setText(tradeDetails.getOrderDescription());
            // Each click flips the value read from isRegistered, passes it to setWatchlist, then
            // shows or hides the order action buttons and turns the chevron to match. Nothing
            // happens when storage is unavailable.
            m_tradeOrderDetailsPanel.setOnClickListener(v -> {
                AppSettings appSettings = UserPersistentStorage.getInstance();
                if (appSettings != null) {
                    boolean newValue = !appSettings.isRegistered();
                    appSettings.setWatchlist(newValue);
                    if (newValue) {
                        m_tradeAndOrderActionsContainer.setVisibility(View.VISIBLE);
                        m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.UP);
                    } else {
                        m_tradeAndOrderActionsContainer.setVisibility(View.GONE);
                        m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.DOWN);
                    }
                }
            });
        }

        // Without persistent storage the order actions panel starts expanded.
        boolean expanded = true;
        if (UserPersistentStorage.getInstance() != null) {
            expanded = UserPersistentStorage.getInstance().isRegistered();
        }

        // Exactly one container is eligible to show. The order container also needs the expanded
        // state.
        BaseUIUtil.setVisible(m_tradeOnlyActionsContainer, !hasOrder);
        BaseUIUtil.setVisible(m_tradeAndOrderActionsContainer, hasOrder && expanded);
        m_tradeOrderDetailsChevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);

        BaseUIUtil.setVisible(m_tradeOrderDetailsPanel, hasOrder);

        // Keeps the first child and drops the buttons added by earlier calls, so repeated updates
        // don't stack duplicate actions.
        actionsContainer.removeViews(1, actionsContainer.getChildCount() - 1);
        if (tradeDetails.canClosePosition()) {
            m_closeButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.close_white, R.string.CLOSE_POSITION);
            m_closeButton.setOnClickListener((view1) -> {
                if (m_record != null) {
                    final ContractDetailsOrderHelper helper = new ContractDetailsOrderHelper(this, ContractDetailsData.fromRecord(m_record));
                    // The close order is built from the current record and the trade's position
                    // size.
                    helper.createClosePositionOrder2(tradeDetails.getPositionSize());
                }
            });

        }

        boolean statusChanged = getSubscription().isStatusChanged();
        // hasOrders differs from hasOrder. It checks the subscription's live order record, not the
        // trade itself.
        final boolean hasOrders = getSubscription().getOrderRecord() != null && getSubscription().getOrderRecord().hasOrder();
        // The exit strategy button is skipped once the order status has changed. When the trade
        // has an order, the button is enabled only while a live order record exists. Without an
        // order it is always enabled.
        if (tradeDetails.allowsExitStrategy() && !statusChanged) {
            m_exitStrategyButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.post_exit_strategy, R.string.EXIT_STRATEGY);
            m_exitStrategyButton.setOnClickListener(v -> onExitStrategyButtonClick(tradeDetails, hasOrder));
            BaseUIUtil.setEnabled(m_exitStrategyButton, !hasOrder || hasOrders);
        }

        // Duplicate and opposite actions need an order on the trade and an unchanged status. The
        // same helper is used for both, and its final flag selects the opposite side.
        if (tradeDetails.allowsOrderActions() && hasOrder && !statusChanged) {
            m_duplicateOrderButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.duplicate_ord, R.string.DUPLICATE_ORDER);
            m_oppositeOrderButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.post_oppst_order, R.string.OPPOSITE_ORDER);

            m_duplicateOrderButton.setOnClickListener((view1) -> ContractDetailsOrderHelper.duplicateOrderFromRecord(this, m_record, getSubscription().getOrderRecord(), false));
            m_oppositeOrderButton.setOnClickListener((view1) -> ContractDetailsOrderHelper.duplicateOrderFromRecord(this, m_record, getSubscription().getOrderRecord(), true));

            BaseUIUtil.setEnabled(m_duplicateOrderButton, hasOrders);
            BaseUIUtil.setEnabled(m_oppositeOrderButton, hasOrders);
        }

        // The alert button is always added. Its enabled state depends on instrument details and is
        // checked again in updateFromRecord.
        m_createAlertButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.cretae_alert, R.string.CREATE_ALERT);
        m_createAlertButton.setOnClickListener((view1) -> {
            if (m_record != null) {
                final ContractDetailsOrderHelper helper = new ContractDetailsOrderHelper(this, ContractDetailsData.fromRecord(m_record));
                // The alert uses the trade's account field, not the trade account used for tax
                // lots.
                final Account alertAccount = AllocationDataHolder.getAccount(tradeDetails.getAccount());
                startActivity(ContractDetailsOrderHelper.createAlertIntent(this, helper.getData(), helper.getData().getSecType(), alertAccount));
            }
        });

        BaseUIUtil.setEnabled(m_createAlertButton, allowCreateAlertButton());

        // The tax lot button needs all four conditions: the feature flag, the trade's eligibility
        // flag, an eligible account and a non-empty exec id.
        final boolean showTaxLotButton = Control.instance().getFeatures().isTaxOptimizerSupported() && tradeDetails.isTaxEligible()
                && isTaxEligible && StringUtils.isNotEmpty(execId);

        if (!showTaxLotButton) {
            // With extended logging on, the warning lists every condition that failed, not just
            // the first one.
            if (LogUtils.isExtLogEnabled()) {
                LogUtils.logWarning("Taxlot button was hidden due: " +
                        (!Control.instance().getFeatures().isTaxOptimizerSupported() ? " no allowed feature received" : "") +
                        (!tradeDetails.isTaxEligible() ? " no Tax eligible flag received" : "") +
                        (!isTaxEligible ? " trade was made not for accountStr" : "") +
                        (StringUtils.isEmpty(execId) ? " no trade id found" : "")
                );
            }
        } else {
            View taxLotButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.tax_optimizer, R.string.CHANGE_TAX_LOTS);
            taxLotButton.setVisibility(View.VISIBLE);
            taxLotButton.setOnClickListener((view1) -> {
                final int conidInt = ConidExchange.parseConid(tradeDetails.getConidEx());

                // parseConid returns Integer.MAX_VALUE when the contract id cannot be used. That
                // value is passed on as a null conid.
                final Integer conid = conidInt == Integer.MAX_VALUE ? null : conidInt;

                final Intent startIntent = TaxOptimizerWebAppActivity.getStartIntent(this, conid, m_symbol, tradeDetails.getTradeDate(), execId, tradeAccount);
                startIntent.putExtra("cylerel.activity.transparent", true);
                // The screen is launched through the read-only/read-write switch logic instead of
                // startActivity.
                roRwSwitchLogic().launchIntent(startIntent);
            });
        }

        // The adapter is notified only after all rows are added, which lets the list redraw once.
        m_adapter.notifyDataSetChanged();
        // The record built from the trade's contract code replaces the subscription's record and
        // is applied at once. This sets m_record and refreshes the button states.
        getSubscription().setRecord(Control.instance().buildRecordByCode(tradeDetails.getConidEx()));
        updateFromRecord(getSubscription().getRecord());

        // The bottom panel is only ever shown here, never hidden. Its button asks the subscription
        // for the recurring investment id.
        if (isBottomPanelNeeded) {
            m_bottomPanel.setVisibility(View.VISIBLE);
            m_manageRecInv.setOnClickListener( v -> getSubscription().requestRecurringInvestmentId());
        }
    }

    private boolean allowCreateAlertButton() {
        final TradeDetailsSubscription tradeDetailsCallback = getSubscription();
        final Record record = tradeDetailsCallback.getRecord();
        // The short-circuit avoids calling allowsAlerts on the record when instrument details are
        // missing.
        return (tradeDetailsCallback.hasInstrumentDetails() && record.allowsAlerts());
    }

    /**
     * The price panel opens instrument details on click and always shows the full-details icon.
     */
    public class TradePricePanel extends PricePanelViewModel {
        public TradePricePanel(Activity activity, View panelView, String m_exchange) {
            super(activity, panelView, null, false);
            setupView();
            // The third constructor argument is shown as the panel's info text. In this class it
            // is the intent's info string.
            getInfoView().setText(m_exchange);
            panelView.findViewById(R.id.full_cd_icon).setVisibility(View.VISIBLE);
            panelView.setOnClickListener(this::onPricePanelClick);
        }

        private void onPricePanelClick(View view) {
            TradeDetailsActivity.this.getSubscription().openInstrumentDetails();
        }

        /**
         * Only the description is set from the trade. Prices come from update(record, quoteLevel).
         */
        public void updateTradeDetails(TradeDetails tradeDetails) {
            BaseUIUtil.updateText(getDescriptionView(), tradeDetails.getContractDescription());
        }

        /**
         * Intentionally empty. The panel changes only through updateTradeDetails and update.
         */
        @Override
        public void refreshPanel() {
            /* Do nothing */
        }

    }

    @Override
    public void updateFromRecord(Record record) {
        // All record-driven UI work is posted to the UI thread, including storing m_record. Click
        // handlers therefore see the new record only after this runs.
        runOnUiThread(() -> {
            m_record = record;
            if (!m_listenersSet) {
                // The link listener captures the first record received, and later records do not
                // replace it.
                m_pricePanel.setOnLinkClickListener(view -> BaseUIUtil.openLink(this, record.getLinkTarget()));
                m_listenersSet = true;
            }

            int quoteLevel = BaseUIUtil.getQuoteLevel(record, record.getQuoteInfo(), false);
            m_pricePanel.update(record, quoteLevel);

            BaseUIUtil.setEnabled(m_createAlertButton, allowCreateAlertButton());
            // Closing stays enabled when the feature says it is always allowed. Otherwise it is
            // enabled only when the record is not close-restricted.
            boolean enableBtn = Control.instance().getFeatures().isCloseAlwaysEnabled() || !record.isCloseRestricted();
            BaseUIUtil.setEnabled(m_closeButton, enableBtn);
        });
    }

    @Override
    public boolean configItemsPresent() {
        return allowFeedback();
    }

}
