package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

import account.Account;
import account.AccountInfo;
import account.AllocationMethodData;
import account.AllocationMethods;
import app.contract.ConidExchange;
import app.contract.SecType;
import control.Control;
import control.PriceRules;
import control.Record;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.TwsSlider;
import cylerel.shared.util.BaseUIUtil;
import messages.InvalidDataException;
import orders.OrderDetails;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSpec;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import orders.TimeInForce;
import pb.OrderPreviewMessages;
import res.StringIds;
import resources.ViewIds;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * The order ticket's data (OrderEditFragment): the order's fields (size, limit / stop / trigger
 * price, price cap as BaseOrderParamItem rows; order type, time in force, outside-RTH and overnight
 * choices; the account), the ticket's view flags that are saved with the fragment (preview shown,
 * sections expanded, fractional shares mode) and the action controls it styles (transmit / modify
 * sliders, preview button). It builds the order request and the order rules request from the fields
 * and is filled from an order, from order rules and from saved order data.
 */
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder {

    /** The ticket's presets notice: "don't show again" was chosen (or taken back). */
    public interface PresetsListener {
        void onDontShowAgain(boolean dontShow);
    }

    /** The text the ticket keeps for a switched-on / switched-off flag field (SwitchOrderField). */
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    /** switchView: the ticket's basic view (fewer options) and its advanced view. */
    public static final int BASIC_VIEW = 0;
    public static final int ADVANCED_VIEW = 1;

    private final OrderEntryProvider m_provider;
    private final BaseOrderParamItem m_size;
    private final BaseOrderParamItem m_limitPrice;
    private final NumberRow m_stopPrice;
    private final NumberRow m_triggerPrice;
    private final NumberRow m_priceCap;
    /** The account field (its row: account_selector); its chooser lists the accounts the rules allow. */
    private OrderParamItemAccount m_accountItem;
    /** The account the order logic was last told of (OrderEntryProvider.setAccount). */
    private Account m_accountTold;
    /** The order preview (its section: rh); null when the ticket's layout has none. */
    private OrderPreviewHeader m_previewHeader;
    /** The order type and time in force rows (order_type_row, tif_row); null when the ticket has none. */
    private OrderTypeDropDown m_orderTypeField;
    private RegularTifDropDown m_tifField;
    private BuyingPowerSummary m_buyingPower;

    private OrderTypeWithFlags m_orderType;
    private TimeInForce m_tif = TimeInForce.DEFAULT;
    private boolean m_outsideRth;
    private boolean m_overnight;
    private Account m_account;
    private String m_message;

    private boolean m_previewShown;
    private boolean m_saving;
    private boolean m_editable = true;
    private boolean m_fractionalSharesMode;
    private boolean m_advancedExpanded;
    private boolean m_attachedOrdersExpanded;
    private boolean m_exitStrategyExpanded;
    private boolean m_filterEnabled = true;
    private OrderTypeToken m_orderTypeFilter;
    private OrderPreviewMessages.OrderPreviewData m_previewData;
    private boolean m_priceCapChanged;
    private boolean m_hasChildOrders;
    private boolean m_presetsNoticeSuppressed;
    private OrderPresets m_presetsShown;
    private Double m_profitTakerPrice;
    private Double m_stopLossPrice;

    private TwsSlider m_transmitSlider;
    private TwsSlider m_modifySlider;
    private FloatingActionButton m_previewButton;

    private final PresetsListener m_presetsListener = dontShow -> m_presetsNoticeSuppressed = dontShow;
    /** A row's value changed (quantity, limit, stop price): the ticket follows. */
    private final OrderEntryPresenter.OrderEntryListener m_valuesListener = new OrderEntryPresenter.OrderEntryListener() {
        @Override
        public void onValueChanged(OrderEntryPresenter field, Object value) {
            onValuesChanged();
        }
    };
    /** A slide on a slider the order's values disable: the ticket shows why the order can't be sent. */
    private final View.OnClickListener m_refusal = view -> {
        if (!view.isEnabled() && !isValid()) {
            validate(true, false, false);
        }
    };

    public OrderEntryDataHolder(OrderEntryProvider provider) {
        super(provider);
        m_provider = provider;
        View quantityRow = provider.findViewById(ViewIds.quantity_row);
        m_size = quantityRow != null ? quantityItem(quantityRow) : addRow(ViewIds.quantity_row);
        m_limitPrice = provider.findViewById(ViewIds.algoFieldContainer) != null ? limitItem() : addRow(R.id.LmtPriceEditorHolder);
        View stopRow = provider.findViewById(R.id.stop_price_row);
        m_stopPrice = stopRow != null ? stopItem(stopRow) : addRow(Integer.MAX_VALUE);
        m_triggerPrice = addRow(Integer.MAX_VALUE);
        m_priceCap = addRow(Integer.MAX_VALUE);
        if (provider.findViewById(ViewIds.account_selector) != null) {
            m_accountItem = new OrderParamItemAccount(this, provider, OrderEntryPresenter.OrderEntryListener.EMPTY);
        }
        if (provider.findViewById(ViewIds.rh) != null) {
            m_previewHeader = new OrderPreviewHeader(provider);
        }
        OrderEntryPresenter.OrderEntryListener choice = new OrderEntryPresenter.OrderEntryListener() {
            @Override
            public void onValueChanged(OrderEntryPresenter field, Object value) {
                onChoice(field, value);
            }
        };
        View typeRow = provider.findViewById(R.id.order_type_row);
        if (typeRow != null) {
            m_orderTypeField = new OrderTypeDropDown(provider, new java.util.ArrayList(), typeRow, choice) { };
            add(m_orderTypeField);
        }
        View tifRow = provider.findViewById(R.id.tif_row);
        if (tifRow != null) {
            m_tifField = new RegularTifDropDown(this, provider, new java.util.ArrayList(), tifRow, choice);
            add(m_tifField);
        }
    }

    /** The user chose an order type or a time in force: the order takes it (a stop order shows its stop price row). */
    private void onChoice(OrderEntryPresenter field, Object value) {
        if (field == m_orderTypeField && value instanceof OrderTypeWithFlags) {
            m_orderType = (OrderTypeWithFlags) value;
        } else if (field == m_tifField && value instanceof OrderSpec) {
            m_tif = ((OrderSpec) value).getExchangeKey();
        }
        showChoices();
        onValuesChanged();
    }

    /** The order type and time in force rows show the ticket's, among the rules' ones; the stop price row shows for a stop order. */
    private void showChoices() {
        if (m_orderTypeField != null) {
            m_orderTypeField.setValue(m_orderTypeField.resolveItem(m_orderType));
            m_orderTypeField.invalidateList();
        }
        if (m_tifField != null) {
            for (Object spec : m_tifField.getItems()) {
                if (m_tif != null && m_tif.equals(((OrderSpec) spec).getExchangeKey())) {
                    m_tifField.setValue(spec);
                }
            }
            m_tifField.invalidateList();
        }
        BaseUIUtil.setVisible(m_provider.findViewById(R.id.stop_price_row), OrderDetails.hasStopPrice(getOrderTypeOrDefault()));
    }

    /** A numeric field of the ticket; its row view is the ticket's view with that id, if any. */
    private static class NumberRow extends BaseOrderParamItem<Double> {
        NumberRow(OrderSectionBuilder builder) {
            super(builder);
        }

        NumberRow(OrderEntryDataHolder holder, Activity activity, View row, OrderEntryPresenter.OrderEntryListener listener) {
            super(holder, activity, null, row, R.id.stop_price_value, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, listener);
        }

        @Override
        public boolean isValidValue(Object value) {
            return value == null || (value instanceof Double && !((Double) value).isNaN() && (Double) value >= 0);
        }
    }

    /** The ticket's quantity row: its value (valueField) opens the quantity wheel; a picked size is the order's size. */
    private OrderQuantityParamItem quantityItem(View quantityRow) {
        OrderQuantityParamItem item = new OrderQuantityParamItem(this, m_provider.getActivity(), null, quantityRow,
                R.id.quantity_title, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, ViewIds.valueField,
                R.id.quantity_info, m_valuesListener);
        add(item);
        return item;
    }

    /**
     * The ticket's limit price row: first-commit AlgoOrderField on its own views (algoFieldContainer: label, input,
     * picker); its picker opens the price wheel (RecordWheelDialog); a picked or typed price is the order's limit.
     * While the input can't be edited (AlgoOrderField hides it then, e.g. for a sent order), TextViewLimitValue shows the limit.
     */
    private AlgoOrderField limitItem() {
        TextView locked = (TextView) m_provider.findViewById(R.id.TextViewLimitValue);
        AlgoOrderField item = new AlgoOrderField(m_provider, m_valuesListener, this) {
            @Override
            public void onEnabledChanged(boolean enabled) {
                super.onEnabledChanged(enabled);
                BaseUIUtil.setVisible(locked, !enabled);
            }

            @Override
            public void showValue(Object value) {
                super.showValue(value);
                locked.setText(formatValueForDisplay(value));
            }
        };
        add(item);
        return item;
    }

    /** The stop price row: its input (stop_price_value) takes the order's stop price. */
    private NumberRow stopItem(View stopRow) {
        NumberRow row = new NumberRow(this, m_provider.getActivity(), stopRow, m_valuesListener);
        add(row);
        return row;
    }

    @SuppressWarnings("unchecked")
    private NumberRow addRow(int containerId) {
        View container = containerId != Integer.MAX_VALUE ? m_provider.findViewById(containerId) : null;
        OrderSectionBuilder builder = new OrderSectionBuilder().setActivity(m_provider.getActivity()).setContainer(container);
        NumberRow row = new NumberRow(builder);
        add(row);
        return row;
    }

    // ---- base holder

    @Override
    public OrderEntryFragment getRecordSource() {
        return m_provider;
    }

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.order_entry_slider_buy;
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.order_entry_slider_sell;
    }

    private int attrColor(int attr) {
        View view = m_transmitSlider != null ? m_transmitSlider : m_modifySlider;
        return view != null ? BaseUIUtil.getAttrColor(view, attr) : 0;
    }

    @Override
    public int getBuyTrackColor() {
        return attrColor(R.attr.buy_blue_100);
    }

    @Override
    public int getSellTrackColor() {
        return attrColor(R.attr.common_red_100);
    }

    @Override
    public int getBuyThumbColor() {
        return attrColor(R.attr.buy_blue_background);
    }

    @Override
    public int getSellThumbColor() {
        return attrColor(R.attr.common_red_statusbar);
    }

    @Override
    public TimeInForce getTifOption() {
        return m_tif;
    }

    @Override
    public OrderTypeWithFlags getOrderTypeState() {
        return m_orderType;
    }

    @Override
    public Account getAccountModel() {
        return getAccount();
    }

    /** The ticket's account: the one chosen, else the user's default account. */
    public Account getAccount() {
        Account chosen = m_accountItem != null ? m_accountItem.getSelectedAccount() : null;
        if (chosen != null && !Account.isSpecial(chosen)) {
            return chosen;
        }
        return m_account != null ? m_account : Control.getInstance().defaultAccount();
    }

    /** The ticket's view is gone: the account field lets its chooser and tasks go, the preview section its loading. */
    @Override
    public void destroy() {
        if (m_accountItem != null) {
            m_accountItem.release();
        }
        if (m_previewHeader != null) {
            m_previewHeader.destroy();
        }
        super.destroy();
    }

    /** The account field; null when the ticket has no account row. */
    public OrderParamItemAccount accountItem() {
        return m_accountItem;
    }

    /** The ticket the order is entered in (its view as the order logic sees it). */
    public OrderEntryProvider getOrderContext() {
        return m_provider;
    }

    /**
     * The account field's choice changed: the row shows the ticket's account and the order logic is
     * told of a new one (its account check, buying power).
     */
    public void refreshAccountDisplay() {
        Account account = getAccount();
        refreshAccounts();
        if (account != null && !Account.isSpecial(account) && !account.equals(m_accountTold)) {
            m_accountTold = account;
            m_provider.setAccount(account);
        }
    }

    /** The order's state (its controls and buttons) is drawn again. */
    public void refreshOrderState() {
        onValuesChanged();
    }

    @Override
    public boolean isEditable2() {
        return m_editable;
    }

    public void setEditable(boolean editable) {
        m_editable = editable;
        for (Object row : this) {
            ((OrderEntryPresenter) row).setReadOnly(!editable);
        }
        updateControls();
    }

    @Override
    public void setErrorText(String text) {
        m_message = text;
        m_provider.setErrorMessage(text);
    }

    public String getMessageText() {
        return m_message;
    }

    @Override
    public void setTitle(String title) {
        Activity activity = m_provider.getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void refresh() {
        for (Object row : this) {
            ((OrderEntryPresenter) row).refresh();
        }
        updateControls();
    }

    public void updateUi() {
        refresh();
        updateAccountData();
        updateAskIbot();
    }

    // ---- the order's values

    public Double quantity() {
        return (Double) m_size.getValue();
    }

    public double quantityValue() {
        Double quantity = quantity();
        return quantity != null ? quantity : 0;
    }

    public BaseOrderParamItem sizeParam() {
        return m_size;
    }

    public BaseOrderParamItem limitPriceParam() {
        return m_limitPrice;
    }

    public Double limitPrice() {
        return (Double) m_limitPrice.getValue();
    }

    public Double stopPrice() {
        return m_stopPrice.getValue();
    }

    public Double triggerPrice() {
        return m_triggerPrice.getValue();
    }

    public Double priceCap() {
        return m_priceCap.getValue();
    }

    /** The price the order is made at: its limit price, else its stop price (null for market orders). */
    public Double priceValue() {
        OrderTypeToken type = getOrderTypeOrDefault();
        if (OrderDetails.hasLimitPrice(type)) {
            return limitPrice();
        }
        return OrderDetails.hasStopPrice(type) ? stopPrice() : null;
    }

    /** The price of the previewed order (the preview's order details), else the ticket's price. */
    public Double previewPrice() {
        JSONObject details = m_previewData != null ? m_previewData.getOrderDetails() : null;
        if (details != null && details.has("price")) {
            return details.optDouble("price");
        }
        return priceValue();
    }

    private void userValue(BaseOrderParamItem row, Double value) {
        row.setValue(value);
        row.setDirty(true);
        onValuesChanged();
    }

    private void onValuesChanged() {
        updateControls();
        m_provider.checkButtons();
    }

    public void setOrderSize(double size) {
        userValue(m_size, size);
        m_provider.onQuantityChanged(size);
    }

    public void setLimitPrice(double price) {
        userValue(m_limitPrice, price);
    }

    public void setStopPrice(double price) {
        userValue(m_stopPrice, price);
    }

    public void setTriggerPrice(double price) {
        userValue(m_triggerPrice, price);
    }

    public void setPriceCap(double price) {
        userValue(m_priceCap, price);
        markPriceCapChanged();
    }

    public void markPriceCapChanged() {
        m_priceCapChanged = true;
    }

    /** The price given to the ticket (e.g. tapped in a quote) goes to the order type's main price. */
    public void setDominantPrice(Double price) {
        if (price == null || PriceRules.isUnset(price)) {
            return;
        }
        OrderTypeToken type = getOrderTypeOrDefault();
        if (!OrderDetails.hasLimitPrice(type) && OrderDetails.hasStopPrice(type)) {
            setStopPrice(price);
        } else if (OrderEntryDataHolder.usesTriggerPrice(type)) {
            setTriggerPrice(price);
        } else {
            setLimitPrice(price);
        }
    }

    public void setDominantPrice(double price) {
        setDominantPrice(Double.valueOf(price));
    }

    public void resetQuantity() {
        m_size.setValue(null);
        m_size.setDirty(false);
        m_provider.onQuantityChanged(null);
        onValuesChanged();
    }

    public void refreshQuantity() {
        Double quantity = quantity();
        if (quantity == null && getRulesResponse() != null) {
            Double defaultSize = getRulesResponse().getDefaultSize();
            if (defaultSize != null) {
                m_size.setValue(defaultSize);
                quantity = defaultSize;
            }
        }
        m_size.showValue(quantity);
    }

    public boolean hasFractionalQuantity() {
        Double quantity = quantity();
        return quantity != null && quantity != Math.floor(quantity);
    }

    /** The order type lets the order have a fractional size. */
    public boolean isFractionsEligible() {
        return m_orderType != null && m_orderType.hasFractionalQuantity();
    }

    public void setClarification(String text) {
        View view = m_provider.findViewById(R.id.contract_clarification);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            BaseUIUtil.setVisible(view, StringUtils.isNotEmpty(text));
        }
    }

    public void setExitStrategyPrices(Double profitTakerPrice, Double stopLossPrice) {
        m_profitTakerPrice = PriceRules.isUnset(profitTakerPrice) ? null : profitTakerPrice;
        m_stopLossPrice = PriceRules.isUnset(stopLossPrice) ? null : stopLossPrice;
        setExitStrategyExpanded(m_profitTakerPrice != null || m_stopLossPrice != null);
    }

    // ---- state

    public boolean isModified() {
        for (Object row : this) {
            if (((OrderEntryPresenter) row).isDirty()) {
                return true;
            }
        }
        OrderView order = getOrder();
        if (order != null && order.isSent()) {
            OrderTypeToken sentType = toOrderTypeToken(order.getOrderType());
            if (m_orderType != null && sentType != null && !sentType.equals(m_orderType.getOrderTypeToken())) {
                return true;
            }
            Object tif = order.getTifCode();
            return tif != null && m_tif != null && !StringUtils.areEqual(tif.toString(), m_tif.getCode());
        }
        return false;
    }

    public boolean hasModifiedConditions() {
        return getConditionsController() != null && getConditionsController().isModified();
    }

    public boolean isPreviewShown() {
        return m_previewShown;
    }

    /** Showing the preview opens the preview section, which asks for the order's preview; hiding it closes the section. */
    public void setPreviewShown(boolean shown) {
        m_previewShown = shown;
        if (m_previewHeader != null && m_previewHeader.isExpanded() != shown) {
            m_previewHeader.setExpanded(shown);
        }
    }

    /** The order preview section; null when the ticket has none. */
    public OrderPreviewHeader previewHeader() {
        return m_previewHeader;
    }

    /** A municipal bond order is transmitted only after it was previewed. */
    public boolean isMuniPreviewed() {
        return m_previewShown;
    }

    public boolean isEventTrader() {
        return SecType.EVENT_CONTRACTS == getAccountData();
    }

    public void setSavingState(boolean saving) {
        m_saving = saving;
    }

    public void setReadOnly(boolean readOnly) {
        setSubmitting(readOnly);
    }

    public boolean isLimitPriceHidden() {
        return !OrderDetails.hasLimitPrice(getOrderTypeOrDefault());
    }

    /** A working order keeps its limit price editable even when the rest of the ticket is read-only. */
    public boolean isLimitPriceEditable() {
        OrderView order = getOrder();
        return !isLimitPriceHidden() && order != null && order.isSent() && order.isOrderActive();
    }

    @Override
    public boolean isOvernightSupported() {
        return getRulesResponse() != null && getRulesResponse().supportsOvernightTrading();
    }

    public void setOvernightTrading(boolean overnight) {
        m_overnight = overnight;
        View view = m_provider.findViewById(R.id.OvernightTradingAdContainer);
        BaseUIUtil.setVisible(view, overnight);
    }

    public boolean fractionalSharesMode() {
        return m_fractionalSharesMode;
    }

    public void setFractionalSharesMode(boolean mode) {
        m_fractionalSharesMode = mode;
    }

    public boolean advancedExpanded() {
        return m_advancedExpanded;
    }

    public void setAdvancedExpanded(boolean expanded) {
        m_advancedExpanded = expanded;
    }

    public boolean attachedOrdersExpanded() {
        return m_attachedOrdersExpanded;
    }

    public void setAttachedOrdersExpanded(boolean expanded) {
        m_attachedOrdersExpanded = expanded;
    }

    public boolean exitStrategyExpanded() {
        return m_exitStrategyExpanded;
    }

    public void setExitStrategyExpanded(boolean expanded) {
        m_exitStrategyExpanded = expanded;
        BaseUIUtil.setVisible(m_provider.findViewById(R.id.exit_strategy), expanded);
    }

    /** Basic view: the advanced-only choices are dropped (outside RTH, attached orders, exit strategy). */
    public void switchView(int view) {
        if (view == BASIC_VIEW) {
            m_outsideRth = false;
            setAdvancedExpanded(false);
            setAttachedOrdersExpanded(false);
            setExitStrategyPrices(null, null);
        } else {
            setAdvancedExpanded(true);
        }
        onValuesChanged();
    }

    /** While off, the order type choices are not narrowed to the order's type. */
    public void setFilterEnabled(boolean enabled) {
        m_filterEnabled = enabled;
    }

    /**
     * The order's type (from the server): once applied it is the ticket's order type; while the
     * filter is on, rules that come later do not replace it.
     */
    public void setOrderTypeFilter(Object orderType, boolean applied) {
        OrderTypeToken token = orderType != null ? toOrderTypeToken(orderType) : null;
        m_orderTypeFilter = m_filterEnabled ? token : null;
        if (applied && token != null && !OrderTypeToken.EMPTY.equals(token)) {
            m_orderType = orderType instanceof OrderTypeWithFlags ? (OrderTypeWithFlags) orderType : withRulesFlags(token);
            updateControls();
        }
    }

    /** The preview of the order (previewed) came: the ticket shows it. */
    public void setPreviewData(OrderPreviewMessages.OrderPreviewData preview, OrderView previewed) {
        m_previewData = preview;
        if (preview != null && preview.hasData() && previewed == getOrder()) {
            m_previewShown = true;
        }
        if (preview != null && !preview.isValid() && preview.getErrorInfo() != null) {
            setErrorText(preview.getErrorInfo().getMessage());
        }
        if (m_previewHeader != null && preview != null) {
            m_previewHeader.onPreviewResponse(preview, m_buyingPower, getRulesResponse());
        }
        updateControls();
    }

    public void updateChildOrders() {
        m_hasChildOrders = m_provider.hasChildOrders();
        if (!m_hasChildOrders) {
            setAttachedOrdersExpanded(false);
        }
        updateControls();
    }

    public OneCancelsAnotherController ocaController() {
        return getAlgoController();
    }

    public PresetsListener presetsListener() {
        return m_presetsListener;
    }

    /** New presets came with the rules: the ticket tells the user once (unless told not to). */
    public void refreshPresets() {
        OrderPresets presets = getRulesInfo();
        if (presets != null && presets != m_presetsShown && !m_presetsNoticeSuppressed && isNewOrder()) {
            m_presetsShown = presets;
            m_provider.showPresetInfo();
        }
    }

    public void refreshAccounts() {
        Account account = getAccount();
        if (m_account != null && account != null && !account.isValid()) {
            m_account = null;
        }
        View view = m_provider.findViewById(R.id.account_selector_value);
        if (view instanceof TextView) {
            account = getAccount();
            ((TextView) view).setText(account != null ? account.id() : "");
        }
    }

    public void updateAccountData() {
        BaseUIUtil.setVisible(m_provider.findViewById(R.id.buying_power_element), PersistentConfig.instance.isOrderEditAccountData());
    }

    public void setBuyingPower(BuyingPowerSummary buyingPower) {
        m_buyingPower = buyingPower;
        View value = m_provider.findViewById(R.id.buyingPowerValue);
        if (value instanceof TextView && buyingPower != null) {
            ((TextView) value).setText(buyingPower.getBuyingPower());
        }
        updateAccountData();
    }

    public void setFundsOnHold(String fundsOnHold, AccountInfo accountInfo) {
        View label = m_provider.findViewById(R.id.buyingPowerLabel);
        if (label instanceof TextView && StringUtils.isNotEmpty(fundsOnHold)) {
            ((TextView) label).setText(fundsOnHold);
        }
    }

    /** The ticket offers Ask IBot only where it has the button. */
    public boolean hidesAskIbot() {
        return m_provider.findViewById(R.id.ask_ibot_button) == null;
    }

    public void updateAskIbot() {
        BaseUIUtil.setVisible(m_provider.findViewById(R.id.ask_ibot_button),
                PersistentConfig.instance.isAskIbotInOe() && !isOvernightSupported());
    }

    public void updateFractionsAd() {
        m_fractionalSharesMode = isFractionsEligible() && hasFractionalQuantity();
    }

    // ---- editing

    /** What the user is still typing becomes the fields' values. */
    public void stopEditing() {
        boolean changed = false;
        for (Object row : this) {
            if (row instanceof BaseOrderParamItem) {
                changed |= ((BaseOrderParamItem) row).commitText();
            }
        }
        if (changed) {
            m_provider.onQuantityChanged(quantity());
        }
    }

    /** The ticket's edits are done with (cleared, or sent): its fields are no longer edited. */
    @Override
    public void reset2() {
        super.reset2();
        for (Object row : this) {
            ((OrderEntryPresenter) row).setDirty(false);
        }
        if (getConditionsController() != null) {
            getConditionsController().markModified(false);
        }
        m_previewShown = false;
    }

    /** The ticket is cleared: the fields lose their values and edits. */
    public void reset() {
        resetRows();
        for (Object row : this) {
            ((OrderEntryPresenter) row).setValue(null);
        }
        m_message = null;
        m_priceCapChanged = false;
        reset2();
        updateControls();
    }

    /** The ticket shows the order as the server has it again. */
    public void restoreOrder(OrderView order) {
        for (Object row : this) {
            ((OrderEntryPresenter) row).setDirty(false);
        }
        loadOrder(order);
    }

    public void updateFromOrder(OrderView order) {
        loadOrder(order);
    }

    @Override
    public void setOrderWithDetails(OrderView order, java.util.List orderTypes, boolean loadedFromLayout, OrderRulesType orderRulesType) {
        super.setOrderWithDetails(order, orderTypes, loadedFromLayout, orderRulesType);
        if (order == null || !order.hasOrder()) {
            return;
        }
        // the order's account: a live order's own, else the default one until the user chose one
        if (m_accountItem != null && (order.isSent() || m_accountItem.getSelectedAccount() == null)) {
            m_accountItem.onObjectChanged(order);
        }
        Object type = order.getOrderType();
        if (type instanceof OrderTypeWithFlags) {
            m_orderType = (OrderTypeWithFlags) type;
        } else if (type != null) {
            OrderTypeToken token = toOrderTypeToken(type);
            m_orderType = token != null ? withRulesFlags(token) : m_orderType;
        }
        Object tif = order.getTifCode();
        if (tif != null) {
            m_tif = findTif(tif.toString());
        }
        m_outsideRth = Boolean.TRUE.equals(order.getOutsideRth()) || "true".equals(String.valueOf(order.getOutsideRth()));
        setIfClean(m_size, order.getTotalSize());
        setIfClean(m_limitPrice, toDouble(order.getLimit()));
        setIfClean(m_stopPrice, toDouble(order.getStopPrice()));
        setIfClean(m_triggerPrice, toDouble(order.getTriggerPrice()));
        updateDefaults();
        showChoices();
        // the conditions row shows for the order (and its type) now in place; a live order's row holds its own
        // conditions unless the user changed them
        if (getConditionsController() != null && order.isSent() && !getConditionsController().isModified()) {
            getConditionsController().onOrderTypeChanged(order);
        } else if (getConditionsController() != null) {
            getConditionsController().refreshRows();
        }
        updateControls();
    }

    private static void setIfClean(BaseOrderParamItem row, Double value) {
        if (!row.isDirty()) {
            row.setValue(value);
        }
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return null;
        }
        try {
            return Double.valueOf(value.toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static TimeInForce findTif(String code) {
        for (TimeInForce tif : TimeInForce.ALL) {
            if (tif.getCode().equals(code)) {
                return tif;
            }
        }
        return TimeInForce.DEFAULT;
    }

    /**
     * The order type of that token as the order rules list it, with the flags they give it (conditions allowed, cash
     * quantity, ...); the bare type when the rules don't list it (or have not come).
     */
    private OrderTypeWithFlags withRulesFlags(OrderTypeToken token) {
        OrderTypeWithFlags listed = getRulesResponse() != null ? OrderUtils.findOrderByToken(getRulesResponse().getOrderTypes(true), token) : null;
        return listed != null ? listed : OrderTypeWithFlags.of(token);
    }

    /** Order data saved before (or a duplicated order) fills the ticket. */
    public void applyOrderData(OrderDataParcelable data) {
        if (data == null) {
            return;
        }
        if (StringUtils.isNotEmpty(data.orderType())) {
            m_orderType = withRulesFlags(OrderTypeToken.findByCode(data.orderType()));
        }
        if (StringUtils.isNotEmpty(data.tif())) {
            m_tif = findTif(data.tif());
        }
        m_outsideRth = Boolean.parseBoolean(data.outsideRth());
        Double size = toDouble(StringUtils.isNotEmpty(data.quantityText()) ? data.quantityText() : data.quantity());
        if (size != null) {
            userValue(m_size, size);
            m_provider.onQuantityChanged(size);
        }
        Double limit = toDouble(data.limitPrice());
        if (limit != null) {
            userValue(m_limitPrice, limit);
        }
        Double stop = toDouble(data.stopPrice());
        if (stop != null) {
            userValue(m_stopPrice, stop);
        }
        Double trigger = toDouble(data.triggerPrice());
        if (trigger != null) {
            userValue(m_triggerPrice, trigger);
        }
    }

    @Override
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context) {
        Account account = getAccount();
        OrderView order = getOrder();
        boolean hasOrder = order != null && order.hasOrder();
        return new OrderDataParcelable()
                .setAccountId(account != null ? account.getId() : null)
                .setSide(Character.toString(side()))
                .setOrderType(m_orderType != null ? m_orderType.getOrderTypeToken().getCode() : null)
                .setTimeInForce(m_tif != null ? m_tif.getCode() : null)
                .setOutsideRth(Boolean.toString(m_outsideRth))
                .setOvernight(Boolean.toString(m_overnight))
                .setQuantityText(toText(quantity()))
                .setLimitPrice(toText(limitPrice()))
                .setStopPrice(toText(stopPrice()))
                .setTriggerPrice(toText(triggerPrice()))
                .setPermId(hasOrder ? order.orderId() : null)
                .setDisplayOnly(hasOrder && order.isDisplayOnly());
    }

    private static String toText(Double value) {
        return value != null ? java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() : null;
    }

    // ---- rules

    public void applyOrderRules(OrderRulesResponse response, char side) {
        updateRules(response, side);
        if (m_accountItem != null) {
            m_accountItem.onOrderRulesLoaded(response);
        }
        OrderTypeWithFlags rulesType = response.getOrderType();
        if (rulesType != null && m_orderTypeFilter == null && (m_orderType == null || !isModified())) {
            m_orderType = rulesType;
        }
        if (m_orderTypeField != null) {
            m_orderTypeField.setItems(new java.util.ArrayList(response.getOrderTypes(true)));
        }
        if (m_tifField != null) {
            m_tifField.setItems(new java.util.ArrayList(response.getParamValueHolders()));
        }
        showChoices();
        if (getConditionsController() != null) {
            getConditionsController().onOrderRulesChanged(response);
        }
        if (getAlgoController() != null) {
            getAlgoController().applyOrderRules(response);
        }
    }

    /** Rules of the attached (child) orders: only the attached-order controls take them. */
    public void applyAttachedOrderRules(OrderRulesResponse response) {
        if (getAlgoController() != null) {
            getAlgoController().applyOrderRules(response);
        }
    }

    /** The rules' defaults fill the fields the user has not edited. */
    public void updateDefaults() {
        OrderRulesResponse rules = getRulesResponse();
        if (rules == null) {
            return;
        }
        // the size the ticket was opened with (e.g. the position a close ticket closes) comes before the rules' default
        Double predefined = predefinedSize();
        if (predefined != null && !m_size.isDirty()) {
            userValue(m_size, predefined);
            m_provider.onQuantityChanged(predefined);
        }
        if (!m_size.isDirty() && m_size.getValue() == null) {
            m_size.setValue(rules.getDefaultQuantity());
            m_provider.onQuantityChanged(quantity());
        }
        if (m_orderType == null) {
            m_orderType = rules.getOrderType();
        }
    }

    /** The size the ticket was opened with, as its order logic holds it (OrderEditLogic.setPredefinedSize). */
    private Double predefinedSize() {
        Object subscription = m_provider.getSubscription();
        OrderSubscription logic = subscription instanceof OrderEditBase ? ((OrderEditBase) subscription).getOrderSubscription() : null;
        return logic instanceof OrderEditLogic ? ((OrderEditLogic) logic).predefinedSize() : null;
    }

    public void processIbalgoConfig() {
        setDropDownMode(isAlgoEnabled() ? (OrderDetails.hasLimitPrice(getOrderTypeOrDefault())
                ? OrderTypeDropDownMode.IbAlgoModeLimit : OrderTypeDropDownMode.IbAlgoModeMarket) : OrderTypeDropDownMode.BasicMode);
    }

    public void processIbalgoParameters() {
        if (!getDropDownMode().basic() && !isAlgoEnabled()) {
            setDropDownMode(OrderTypeDropDownMode.BasicMode);
        }
        updateControls();
    }

    /**
     * The order rules request for the ticket's order (OrderPresets.buildOrderRulesRequest): size,
     * time in force, the order type's prices and outside-RTH; with attach-type rules the exit
     * strategy's stop loss. Null without an order type unless the request is forced.
     */
    @Override
    public JSONObject toJson2(OrderRulesType type, boolean force) {
        if (m_orderType == null && !force) {
            return null;
        }
        OrderTypeToken token = m_orderType != null ? m_orderType.getOrderTypeToken() : OrderTypeToken.EMPTY;
        boolean hasError = StringUtils.isNotEmpty(m_message);
        return OrderPresets.buildOrderRulesRequest(getRuleSet(), type, hasError,
                quantity(), null, null, token.getDisplayName(), limitPrice(),
                usesTriggerPrice(token) ? triggerPrice() : stopPrice(), null,
                null, null, m_tif != null ? m_tif.getCode() : null, m_outsideRth, null,
                m_stopLossPrice != null ? OrderTypeToken.STOP.getDisplayName() : null, m_stopLossPrice, null);
    }

    // ---- validity and the order request

    /** What is wrong with the order, or null when it can be sent. */
    public String validationMessage() {
        StringBuilder invalid = buildDescription();
        if (invalid.length() > 0) {
            return invalid.toString();
        }
        try {
            validateOrderType(m_orderType, m_tif != null ? new OrderSpec(m_tif.getCode(), 0) : null);
        } catch (InvalidDataException e) {
            return e.getMessage();
        }
        Double quantity = quantity();
        if (quantity == null || quantity <= 0) {
            return ResourceStrings.formatString(StringIds.invalid_field_format, ResourceStrings.getString(R.string.QUANTITY));
        }
        OrderTypeToken type = getOrderTypeOrDefault();
        if (OrderDetails.hasLimitPrice(type) && PriceRules.isUnset(limitPrice())) {
            return ResourceStrings.formatString(StringIds.invalid_field_format, ResourceStrings.getString(R.string.LIMIT_PRICE));
        }
        if (OrderDetails.hasStopPrice(type) && PriceRules.isUnset(stopPrice())) {
            return ResourceStrings.formatString(StringIds.invalid_field_format, ResourceStrings.getString(R.string.STOP_PRICE));
        }
        return null;
    }

    @Override
    public boolean validate(boolean manual, boolean withAlgo, boolean withConditions) {
        String message = validationMessage();
        if (manual) {
            setErrorText(message);
        }
        return message == null;
    }

    public OrderDetails buildOrderRequest(ConidExchange conidEx, Long orderId, String localOrderId, Boolean closePosition,
                                          boolean forTransmit, String partitionId, boolean restoreSize) throws InvalidDataException {
        if (forTransmit) {
            String message = validationMessage();
            if (message != null) {
                throw new InvalidDataException(message);
            }
        }
        Account account = getAccount();
        if (forTransmit && (account == null || Account.isUnspecified(account))) {
            throw new InvalidDataException(ResourceStrings.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
        }
        OrderTypeToken type = m_orderType != null ? m_orderType.getOrderTypeToken() : OrderTypeToken.EMPTY;
        Double limit = limitPrice();
        Double stop = stopPrice();
        String tif = m_tif != null ? m_tif.getCode() : TimeInForce.DEFAULT.getCode();
        Double quantity = quantity();
        if (quantity == null && restoreSize && getOrder() != null) {
            quantity = getOrder().getTotalSize();
        }
        // OrderDetails' slots as OrderFieldMappings writes them to the wire: action = ACCOUNT,
        // priceIncrement = the size (Period), symbol = TYPE, currency = CONIDEX, clearingAccount = TIF,
        // exchange = LOCAL_ORDER_ID (the same slots OrderFlowTest fills)
        OrderDetails details = OrderDetails.create(account != null ? account.getId() : null, null, quantity, side(), null, null,
                type, tif.charAt(0), limit != null ? limit : Double.MAX_VALUE, stop != null ? stop : Double.MAX_VALUE,
                type.getCode(), conidEx != null ? conidEx.asString() : null, tif, null, m_outsideRth,
                localOrderId, null, false);
        details.setPermId(orderId);
        if (triggerPrice() != null) {
            details.setAuxPrice(triggerPrice());
        }
        if (Boolean.TRUE.equals(closePosition)) {
            details.setOpenClose("C");
        }
        // the order's conditions go with it as ExitStrategySubscription forwards them: their details, when any
        String conditions = getConditionsController() != null ? getConditionsController().getConditionsJson() : null;
        cylerel.activity.orders.orderconditions.ConditionsPayload payload = conditions != null
                ? utils.JsonUtils.fromJson(conditions, cylerel.activity.orders.orderconditions.ConditionsPayload.class) : null;
        if (payload != null && !payload.getRoot().getConditionList().isEmpty()) {
            details.addAuxParam(utils.JsonUtils.toJson(payload.getRoot()));
        }
        return details;
    }

    // ---- action controls

    private boolean canAct() {
        return !isReadOnly() && isValid();
    }

    public void setTransmitSlider(TwsSlider slider) {
        m_transmitSlider = slider;
        if (slider != null) {
            styleSlider(slider);
            slider.setOnClickListener(m_refusal);
            slider.setIdleText(ResourceStrings.getString('B' == orderSide ? R.string.SLIDE_TO_BUY : R.string.SLIDE_TO_SELL));
            slider.setProgressText(ResourceStrings.getString(R.string.SUBMITTING));
            slider.setEnabled(canAct() && isTradingAllowed());
        }
    }

    public void setModifySlider(TwsSlider slider) {
        m_modifySlider = slider;
        if (slider != null) {
            styleSlider(slider);
            slider.setOnClickListener(m_refusal);
            slider.setIdleText(ResourceStrings.getString('B' == orderSide ? R.string.SLIDE_TO_BUY : R.string.SLIDE_TO_SELL));
            slider.setProgressText(ResourceStrings.getString(R.string.SUBMITTING));
            slider.setEnabled(canAct() && (isModified() || hasModifiedConditions() || m_priceCapChanged));
        }
    }

    /** The modify slider starts from its idle position for the order shown. */
    public void initModifySlider(TwsSlider slider) {
        if (slider != null) {
            slider.reset();
        }
        setModifySlider(slider);
    }

    public void setPreviewButton(FloatingActionButton button) {
        m_previewButton = button;
        if (button != null) {
            button.setEnabled(canAct());
            button.setActivated(m_previewShown);
        }
    }

    /** The fields' state is redrawn into the action controls. */
    public void updateControls() {
        if (m_saving) {
            return;
        }
        setTransmitSlider(m_transmitSlider);
        setModifySlider(m_modifySlider);
        setPreviewButton(m_previewButton);
    }

    /** If-touched orders name their stop (aux) price the trigger price. */
    public static boolean usesTriggerPrice(OrderTypeToken orderType) {
        return OrderTypeToken.LIMIT_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.MARKET_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.TRAILING_LIMIT_IF_TOUCHED.equals(orderType)
                || OrderTypeToken.TRAILING_MARKET_IF_TOUCHED.equals(orderType);
    }
    /** A conversion amount (the cross-currency row tapped) becomes the ticket's quantity. */
    public void applyAmount(double amount) {
        setOrderSize(amount);
        m_size.showValue(amount);
    }

    /** The allocation method of the ticket's account (an advisor's allocation); INVALID for a single account. */
    public AllocationMethods getAllocationMethod() {
        Account account = getAccount();
        AllocationMethodData data = account != null ? account.getAllocationData() : null;
        return data != null ? data.getMethod() : AllocationMethods.INVALID;
    }

    // ---- for the order-entry parameter rows (BaseOrderParamItem's subclasses)

    /** The account allocates among several accounts (an advisor's allocation method is set). */
    public boolean isAllocationEnabled() {
        return getAllocationMethod() != AllocationMethods.INVALID;
    }

    /** The order type takes a price (a limit or a stop price). */
    public boolean isPriceAllowed() {
        OrderTypeToken type = getOrderTypeOrDefault();
        return !isLimitPriceHidden() || OrderTypeToken.isStopType(type);
    }

    /** The order type takes an adjustment amount (a trailing order). */
    public boolean isAdjustmentAllowed() {
        return OrderTypeToken.isTrailing(getOrderTypeOrDefault());
    }

    /** The order type is sized as a cash amount. */
    public boolean isCashQuantity() {
        OrderTypeWithFlags type = getOrderTypeState();
        return type != null && type.isCashQuantity();
    }

    /** The lower price of the market (the bid), null while there is none. */
    public Double getLowerPrice() {
        Record record = m_provider.getRecordOrSnapshot();
        return record != null ? OrderUtils.parseDoubleOrNull(record.bidPrice()) : null;
    }

    /** The upper price of the market (the ask), null while there is none. */
    public Double getUpperPrice() {
        Record record = m_provider.getRecordOrSnapshot();
        return record != null ? OrderUtils.parseDoubleOrNull(record.askPrice()) : null;
    }

    /** The algo row's value the ticket holds: the loaded order's limit price (null for a new order). */
    public Double getAlgoValue() {
        OrderView order = getOrder();
        return order != null ? toDouble(order.getLimit()) : null;
    }

    /** The order types the rules offer (with IB algos). */
    public java.util.List<OrderTypeWithFlags> getAvailableOrderTypes() {
        OrderRulesResponse rules = getRulesResponse();
        java.util.List<OrderTypeWithFlags> types = rules != null ? rules.getOrderTypes(true) : null;
        return types != null ? types : java.util.Collections.<OrderTypeWithFlags>emptyList();
    }

    /** The ticket's order may be changed. */
    public boolean isModifiable() {
        return isEditable2();
    }

    /** The types an existing order of the given type may take: its own type only. */
    public static utils.OrderPredicate getAllowedOrderTypes(final OrderTypeToken current, SecType secType) {
        return new utils.OrderPredicate() {
            @Override
            public boolean accept(Object type) {
                OrderTypeToken token = type instanceof OrderTypeWithFlags ? ((OrderTypeWithFlags) type).getOrderTypeToken() : toOrderTypeToken(type);
                return current != null && current.equals(token);
            }
        };
    }

    /** The user chose an order type from a price wheel (market / mid-price): it becomes the ticket's order type. */
    public void setOrderType(OrderTypeWithFlags type, boolean applied) {
        if (type != null) {
            m_orderType = type;
            showChoices();
            updateControls();
        }
    }

    /** The user acted on a control of the ticket: what they were still typing is taken first. */
    public void onUserAction() {
        stopEditing();
    }

    // ---- for the quantity row (OrderQuantityParamItem)

    /** New order rules reached a row: the ticket's controls follow them. */
    public void onOrderRulesUpdated() {
        updateControls();
    }

    /** The code of the ticket's time in force, null while none is chosen. */
    public String getTif() {
        TimeInForce tif = getTifOption();
        return tif != null ? tif.getCode() : null;
    }

    /** The user is typing in one of the ticket's inputs. */
    public boolean isEditorFocused() {
        Activity activity = m_provider.getActivity();
        View focus = activity != null ? activity.getCurrentFocus() : null;
        return focus instanceof android.widget.EditText;
    }

    /** The quantity's info line (the order's estimated value) is not shown while the ticket cannot be edited. */
    public boolean isInfoLabelHidden() {
        return !isEditable2();
    }

    /** The order's value: quantity x price, "~" in front when approximate, with the rules' cash currency when asked. */
    public String buildInfoText(OrderRulesResponse rules, boolean approximate, boolean withCurrency) {
        Double quantity = quantity();
        Double price = priceValue();
        if (quantity == null || price == null || PriceRules.isUnset(price)) {
            return "";
        }
        String currency = withCurrency && rules != null ? rules.getCashCurrency() : null;
        String value = utils.NumberUtils.formatDecimals(quantity * price, 2);
        return (approximate ? "~" : "") + value + (StringUtils.isNotEmpty(currency) ? " " + currency : "");
    }

    /** The IB algo the quantity is checked against: none, the ticket holds no algo definitions. */
    public orders.AlgoConfig.Algo getValidationContext() {
        return null;
    }

    /** Switches between sizing in shares and in cash (the holder's cash quantity mode, which isReadOnly reports). */
    public void toggleCashMode() {
        setSubmitting(!isReadOnly());
        updateControls();
    }

    /** A limit price picked with the cash / shares switch: the ticket's limit price. */
    public void setCashLimit(double limit) {
        setLimitPrice(limit);
    }

    /** The quantity wheel opened: what the user was typing is taken first. */
    public void onQuantityEditorOpened() {
        stopEditing();
    }

    /** The quantity wheel closed: the ticket hears of the quantity. */
    public void onQuantityEditorClosed() {
        m_provider.onQuantityChanged(quantity());
    }

    /** An order of the ticket was loaded: unless it is sized in cash, the ticket leaves cash quantity mode. */
    public void clearCashQtyFills(Long orderId) {
        OrderView order = getOrder();
        boolean cashOrder = order != null && orderId != null && orderId.equals(order.orderId()) && Boolean.TRUE.equals(order.isCashQuantity());
        if (!cashOrder && isReadOnly()) {
            setSubmitting(false);
        }
    }
}
