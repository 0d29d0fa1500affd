/*
 * Runs the quantity row of the order entry form. The base holds the value as a Double, and this
 * class picks the step increment, keyboard type, display format and validity from the current
 * OrderRulesResponse and the data holder's account, side and order type. Each setOrderRules call
 * refreshes increment, title, info label, input type and wheel precision in that order. sizeMode,
 * taken from the record's security type when the row is built, makes crypto rows cash quantity
 * rows that show an estimate view instead of the info view. The wheel dialog it builds carries a
 * cash/shares switch that toggles the holder's cash mode.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import account.Account;
import app.contract.SecType;
import control.ContractInfo;
import fields.AccountFields;
import cylerel.shared.ui.component.CashSwitchView;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

import model.CurrentTabsModel;
import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderStatuses;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import res.StringIds;
import resources.ViewIds;
import strings.ResourceStrings;
import util.StringUtils;
import utils.LogUtils;
import dalvarel.PopupWheelDialog;
import dalvarel.PriceEditorBase;
import dalvarel.TextWheelDialog;
import dalvarel.ValueWheelDialogBase;

public class OrderQuantityParamItem extends PriceEditorBase {

    /**
     * Row title used unless the rules supply an exchange label or a cash market buy gets its own
     * label.
     */
    public static final String defaultLabel = ResourceStrings.get(StringIds.quantity_label);

    public final TextView infoView;
    public final View container;
    /**
     * Security type of the record, read once in the constructor and UNKNOWN when there is no
     * record; crypto makes this a cash quantity row.
     */
    public SecType sizeMode;
    /**
     * Raw quantity text handed to the cash switch dialog; setQuantityText is its only writer here.
     */
    public String quantityText;
    public final TextView estimateView;
    /**
     * Set by createWheelDialog and cleared in onWheelDialogClosed, so it is null while no wheel
     * dialog is open; the switch callbacks expect it to be set.
     */
    public TextWheelDialog cashSwitchDialog;
    /**
     * True when the last computeEstimate returned a usable number; refreshIfIdle does nothing
     * while it is set.
     */
    public final AtomicBoolean hasEstimate = new AtomicBoolean(false);
    /**
     * When true, applyPendingQuantity reopens the editor once and resets it.
     */
    public boolean needsRefresh;

    public OrderQuantityParamItem(OrderEntryDataHolder orderDataHolder, Activity activity,
            ArrayList textFields, View initView, final int rootViewId, final int titleId, final int bodyId,
            final int prevCtlId, final int nextCtlId, final int infoViewId, OrderEntryPresenter.OrderEntryListener orderEntryListener) {
        super(orderDataHolder.getRecordSource() != null ? orderDataHolder.getRecordSource().contentView(): null,
                orderDataHolder, activity, textFields, initView, Integer.MAX_VALUE,
                rootViewId, titleId, bodyId, prevCtlId, nextCtlId,
                orderEntryListener);
        // Left null when no info view id is given; later uses check for null or go through
        // BaseUIUtil.setVisible.
        infoView = !StringUtils.isUnsetId(infoViewId) ? (TextView) initView.findViewById(infoViewId) : null;
        container = initView.findViewById(ViewIds.quantity_container);

        OrderEntryFragment orderEntryView = getDataHolder() != null ? getDataHolder().getRecordSource() : null;
        sizeMode = orderEntryView != null && orderEntryView.getRecord() != null ? SecType.fromCode(orderEntryView.getRecord().getSecTypeCode()) : SecType.UNKNOWN;
        boolean isCrypto = isCashQty();
        // Cash quantity rows get the estimate view and hide the info view; other rows have no
        // estimate view, so updateEstimateView skips them.
        estimateView = isCrypto ? (TextView) initView.findViewById(ViewIds.quantity_estimate) : null;
        BaseUIUtil.setVisible(!isCrypto, infoView);
    }

    @Override
    public void setOrderRules(final OrderRulesResponse rules) {
        // Later steps read the rules back through getOrderRules, while responseCode and the title
        // use the argument directly, so it must not be null.
        super.setOrderRules(rules);
        updateIncrement();
        responseCode = rules.getResponseCode();
        updateExchangeLabel(rules);
        updateInfoLabel();
        refreshEditorInput();
        getDataHolder().onOrderRulesUpdated();
        getWheelState().setReferenceValue(rules.getSizePrecision());
        refreshDisplay();
    }

    @Override
    public void setValue(Object value) {
        // Accepts only a Double or null; any other type throws ClassCastException.
        Double qty = (Double)value;
        setQuantity(qty);
    }

    /**
     * Missing rules or decimals count as 0. More than 6 cash decimals, e.g. 8, moves the expanded
     * row to a text editor and leaves the wheel dialog inactive.
     */
    public static boolean hasLargeDecimals(OrderRulesResponse rules) {
        final int decimals = LogUtils.intOrDefault(rules != null ? rules.getCashQtyDecimals() : null, 0);
        return decimals > 6;
    }

    public void refreshIfIdle() {
        // Label and spinners are refreshed only while no usable estimate is known.
        if (!hasEstimate.get()) {
            updateSpinnerEnabled();
            updateInfoLabel();
        }
    }

    /**
     * Starts from the base range check. With rules present, the quantity must also pass the order
     * type, size, account limit and time in force checks, each given null when there is no holder.
     */
    private boolean isValidQuantity() {
        Double qty = (Double)getValue();
        boolean valid = super.isValidValue(qty);
        OrderRulesResponse rules = getOrderRules();
        if (valid && rules != null) {
            OrderEntryDataHolder holder = getDataHolder();
            OrderTypeWithFlags orderType = holder != null ? holder.getOrderTypeState(): null;
            Account account = holder != null ? holder.getAccountModel() : null;
            String tif = holder != null ? holder.getTif() : null;
            valid = !rules.isInvalidForOrderType(orderType, qty)
                    && !rules.isInvalidSize(qty)
                    && !rules.exceedsAccountLimit(account, qty, sizeMode)
                    && !rules.isInvalidForTif(tif, qty);
        }
        return valid;
    }

    private void updateIncrement() {
        OrderRulesResponse orderRules = getOrderRules();

        if (orderRules != null) {
            // The cash increment applies when the holder is flagged read-only; otherwise the size
            // increment.
            boolean cashQty = getDataHolder() != null && isHolderFlagged();
            Integer increment = cashQty ? orderRules.getCashQtyIncrement() : orderRules.getSizeIncrement();
            // A missing or unset increment falls back to 100.
            if (LogUtils.isNullOrUnset(increment)) {
                increment = 100;
            }
            LogUtils.logInfo(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s",
                    cashQty ? "Dollar QTY " : "Shares QTY", increment));
            setIncrement(increment.doubleValue());
        }
    }

    /**
     * Spinners work only with a holder, a valid quantity, and either no read-only flag or cash
     * quantity allowed.
     */
    private void updateSpinnerEnabled() {
        setSpinnersEnabled(getDataHolder() != null && (!isHolderFlagged() || canUseCashQty()) && isValidQuantity());
    }

    @Override
    public void onValueCleared(final Object value) {
        // The cleared value must be an OrderView. Its quantity is used as is when it is a Double;
        // otherwise it is parsed from its text, with null parsed as an empty string.
        final OrderView order = (OrderView)value;
        Object newVal = order.getQuantity();

        // Cash quantity fills the holder keeps for this order are dropped before the quantity is
        // reset.
        if (order.orderId() != null) {
            getDataHolder().clearCashQtyFills(order.orderId());
        }

        Double newQuantity = newVal instanceof Double ? (Double)newVal : parseValue(newVal != null ? newVal.toString() : "");
        setQuantity(newQuantity);

        // In modify mode, an existing order whose status counts as done becomes read-only; a null
        // status is passed on as null.
        final boolean closedOrder = isModifyMode() && order.orderId() != null && OrderStatuses.isDone(order.getOrdStatus() != null ? order.getOrdStatus().toString() : null);
        setEditable(!closedOrder);

        refreshDisplay();
    }

    @Override
    public Integer getPrecisionOverride() {
        final OrderRulesResponse orderRules = getOrderRules();
        return orderRules != null ? orderRules.getSizePrecision() : null;
    }

    @Override
    public void setNumericInput(EditText editor) {
        OrderEntryDataHolder holder = getDataHolder();
        OrderEntryFragment orderEntryView = holder != null ? holder.getRecordSource() : null;
        SecType sizeMode = orderEntryView != null && orderEntryView.getRecord() != null ? SecType.fromCode(orderEntryView.getRecord().getSecTypeCode()) : SecType.UNKNOWN;
        if (!OrderUtils.isFractionalOrSpecialChar(holder != null ? holder.side() : null, sizeMode) && !canUseCashSwitch() && !PriceLadder.isFractional((Double)getValue())) {
            editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    @Override
    public int getFieldId() {
        return AccountFields.Period.getId();
    }

    @Override
    public void submitValue(Object value) {
        applyQuantityValue((Double)value);
    }

    public void applyQuantityValue(Double value) {
        OrderEntryDataHolder holder = getDataHolder();
        OrderTypeWithFlags orderType = holder != null ? holder.getOrderTypeState(): null;
        // Editing passes only when both the account and the order type permit it for the current
        // mode.
        if (canEditAccount() && canEditOrderType(orderType)) {
            super.submitValue(value);
        } else {
            // If actions are disabled - this control should return value which was initially set.
            super.submitValue((Double)getInitialValue());
            // Saves the restored value and refreshes the input type and spinners to match.
            commitValue();
        }
    }


    @Override
    public CodeNamePair getRowKey() {
        return BaseOrderEntryDataHolder.ROW_2;
    }

    /**
     * Rescales the quantity after a price or mode change; a given newQuantity is applied directly
     * instead. Without a price change the amount is divided by the order price, e.g. 1000 at price
     * 30 gives floor(33.33) = 33 unless fractions are supported. With a price change it is
     * multiplied, e.g. 7 at 45.5 gives 318.5.
     */
    public void recalculate(boolean priceChange, Double newQuantity) {
        updateIncrement();

        if (newQuantity != null) {
            setQuantity(newQuantity);
            refreshEditorInput();
            return;
        }

        Double currentQuantity = (Double) getValue();
        // Nothing to rescale when the quantity is null, zero or max.
        if (LogUtils.isNullOrZeroOrMax(currentQuantity)) {
            return;
        }

        OrderEntryDataHolder holder = getDataHolder();
        Double orderPrice = holder != null ? holder.priceValue() : null;
        // A null, zero or max price is treated as 1, so the quantity keeps its number.
        if (LogUtils.isNullOrZeroOrMax(orderPrice)) {
            orderPrice = 1.0;
        }

        final OrderRulesResponse orderRules = getOrderRules();

        final double scaledQuantity;
        final Double increment;
        if (! priceChange) {
            // change scale
            scaledQuantity = isCashSupported() ? (currentQuantity / orderPrice) : Math.floor(currentQuantity / orderPrice);

            increment = getIncrement();
        } else {
            scaledQuantity = currentQuantity * orderPrice;

            // After a price change the cash increment applies, or none without rules or when it is
            // unset.
            Integer dollarIncrement = (orderRules != null) ? orderRules.getCashQtyIncrement() : null;
            increment = dollarIncrement !=null ? dollarIncrement.doubleValue() : null;
        }
        double adjustedQuantity;

        // Snaps to the increment only for non-cash rows or price changes, and only above one
        // increment. For example, 33 with increment 10 becomes round(3.3)*10 = 30, 318.5 with 5
        // becomes 64*5 = 320, and 8 with 10 stays 8.
        if ((!isCashQty() || priceChange) && increment != null && scaledQuantity > increment) {
            // round to scale
            adjustedQuantity = Math.round(scaledQuantity / increment) * increment;
            // Keeps at least one increment after rounding.
            adjustedQuantity = Math.max(adjustedQuantity, increment);
        } else {
            adjustedQuantity = scaledQuantity;
        }

        // Cash rows rescaled without a price change keep the rules' cash decimals, rounding half
        // down, e.g. 2.345 with 2 decimals gives 2.34; every other case rounds to a whole number.
        if (isCashQty() && !priceChange && orderRules != null) {
            final int precision = LogUtils.intOrDefault(orderRules.getCashQtyDecimals(), 0);
            adjustedQuantity = BigDecimal.valueOf(adjustedQuantity).setScale(precision, RoundingMode.HALF_DOWN).doubleValue();
        } else {
             adjustedQuantity = Math.round(adjustedQuantity);
        }
        setQuantity(adjustedQuantity);
        refreshEditorInput();
    }

    public void refreshDisplay() {
        // Only cash quantity rows with a holder refresh their title and estimate view here.
        OrderEntryDataHolder holder = getDataHolder();
        if (isCashQty() && holder != null) {
            updateExchangeLabel(getOrderRules());
        }
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double)value);
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        super.setCollapsed(collapsed);
        if (container != null) {
            container.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            if (!collapsed && hasLargeDecimals(getOrderRules())) {
                setUseTextEditor(true);
                if (!OrderUtils.isNumeric(quantityText) && !shouldShowCashSwitch()) {
                    setShowKeyboard(true);
                }
            }
        }
    }

    /**
     * Null formats as empty text. onFocus is true when the editor has focus or the row is cash
     * quantity, since && binds tighter than ||; a format conversion error falls back to
     * Double.toString.
     */
    public String formatQuantity(Double quantity) {
        try {
            if (quantity == null) {
                return "";
            }

            View textView = getEditor();
            boolean onFocus = textView != null && textView.hasFocus() || isCashQty();

            final OrderRulesResponse orderRules = getOrderRules();
            return OrderRulesResponse.formatQuantity(quantity, onFocus,
                    responseCode, sizeMode, orderRules != null ? orderRules.getCashCurrency() : "" , isHolderFlagged(),
                    getDataHolder().side(), false, orderRules != null ? orderRules.getSizePrecision() : null);

        } catch (UnknownFormatConversionException e) {
            return quantity.toString();
        }
    }

    @Override
    public void refreshState() {
        super.refreshState();
        updateSpinnerEnabled();
    }

    /**
     * Defers to OrderUtils with the holder's order type and account, the rules, and the security
     * type of the record or its snapshot; without a holder, everything but the rules is null.
     */
    public boolean canUseCashQty() {
        OrderEntryDataHolder entryDataHolder = getDataHolder();
        OrderTypeWithFlags orderType = entryDataHolder != null ? entryDataHolder.getOrderTypeState() : null;
        Account account = entryDataHolder != null ? entryDataHolder.getAccountModel() : null;
        ContractInfo secSnapshot = entryDataHolder != null ? entryDataHolder.getRecordSource().getRecordOrSnapshot() : null;
        SecType secType = secSnapshot != null ? SecType.fromCode(secSnapshot.getSecTypeCode()) : null;
        return OrderUtils.isCashQuantityModeAllowed(orderType, getOrderRules(), account, secType);
    }

    @Override
    public int getRootId() {
        return ViewIds.quantity_row;
    }

    public boolean isCashQty() {
        return SecType.isCrypto(sizeMode);
    }

    /**
     * Estimates from the record or snapshot and the fragment's rules. It records in hasEstimate
     * whether the result is usable, that is, not null, zero or max.
     */
    public final Double computeEstimate() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderEntryFragment orderEntryFragment = holder != null ? holder.getRecordSource(): null;
        Double estimate = QuantityEstimator.estimate(
                orderEntryFragment != null ? orderEntryFragment.getRecordOrSnapshot() : null,
                (orderEntryFragment != null ? orderEntryFragment.getOrderRules() : null));
        hasEstimate.set(!LogUtils.isNullOrZeroOrMax(estimate));
        return estimate;
    }

    /**
     * Reports the holder's read-only flag, false without a holder.
     */
    public boolean isHolderFlagged() {
        BaseOrderEntryDataHolder holder = getDataHolder();
        return holder != null && holder.isReadOnly();
    }
    /**
     * Needs a holder, and then either no read-only flag, no account, or an account that allows
     * cash quantity.
     */
    public final boolean canEditAccount() {
        OrderEntryDataHolder holder = getDataHolder();
        Account account =  holder != null ? holder.getAccountModel() : null;
        return holder != null && (!isHolderFlagged() || Account.isNone(account) || account.allowsCashQty());
    }

    @Override
    public String formatEditorValue(final Object val) {
        return formatQuantity((Double)val);
    }

    /**
     * Needs a holder, and then either no read-only flag, the default order type, or a cash
     * quantity order type.
     */
    public boolean canEditOrderType(OrderTypeWithFlags orderType) {
        return getDataHolder() != null && (!isHolderFlagged() || OrderTypeWithFlags.isDefault(orderType) || orderType.isCashQuantity());
    }

    /**
     * Estimates are ignored while the editor has focus, so they never replace what is being typed.
     * Integer rounding is allowed unless the holder is read-only, and the rounded value is
     * applied, marked modified and announced only if it is still valid.
     */
    public void onEstimateChanged(Double newQty) {
        OrderEntryDataHolder holder = getDataHolder();
        if (holder != null && isValidValue(newQty)) {
            if (holder.isEditorFocused()) {
                LogUtils.logInfo("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
                return;
            }
            OrderRulesResponse orderRules = getOrderRules();
            boolean isIntegerAllowed = !holder.isReadOnly();
            double newQuantity = OrderUtils.roundQuantity(orderRules, holder.priceValue(), isIntegerAllowed, newQty);
            if (isValidValue(newQuantity)) {
                setQuantity(newQuantity);
                setModified(true);
                notifyValueChanged();
            }
        }
    }

    public void refreshQuantity() {
        refreshDisplay();
    }

    public String getQuantityInput() {
        return quantityText;
    }

    /**
     * Unit text for the estimate view: the cash currency for read-only holders, otherwise the
     * contract's unit label; null without holder or rules.
     */
    public final String getDisplayedQuantity() {
        OrderRulesResponse orderRules = getOrderRules();
        OrderEntryDataHolder provider = getDataHolder();
        if (provider == null || orderRules == null) {
            return null;
        }
        boolean readonly = isHolderFlagged();
        ContractInfo conId = provider.getRecordSource().getRecordOrSnapshot();
        return readonly ? orderRules.getCashCurrency() : (conId != null ? conId.getUnitLabel() : null);
    }

    @Override
    public void showItem() {
        setItemVisible(true);
    }

    /**
     * The info text shows only when the label is not hidden, the row is not cash quantity, the
     * account data is combinable, the estimate is usable, the order type is in the limit family
     * and an info view exists. computeEstimate runs only after the earlier checks pass, so
     * hasEstimate is updated only then.
     */
    public void updateInfoLabel() {
        OrderEntryDataHolder holder = getDataHolder();
        if (!(holder == null || holder.isInfoLabelHidden())) {
            if (!isCashQty() && SecType.isCombinable(holder.getAccountData()) &&
                    !LogUtils.isNullOrZeroOrMax(computeEstimate()) && OrderTypeToken.isLimitFamily(holder.getOrderTypeOrDefault()) && infoView != null) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(holder.buildInfoText(getOrderRules(), true, true));
            } else {
                BaseUIUtil.setVisible(false, infoView);
            }
        } else {
            BaseUIUtil.setVisible(false, infoView);
        }
    }

    public final void applyPendingQuantity() {
        if (needsRefresh) {
            showEditor(activity, getViews().getEditView());
            needsRefresh = false;
        }
    }

    /**
     * The view is hidden when there is no unit text, and gets empty text instead of null.
     */
    public void updateEstimateView() {
        if (estimateView != null) {
            String quantityLabel = getDisplayedQuantity();
            estimateView.setText(StringUtils.nullToEmpty(quantityLabel));
            BaseUIUtil.setVisible(StringUtils.isNotEmpty(quantityLabel), estimateView);
        }
    }

    public final void refreshEditorInput() {
        final EditText textView = getEditor();
        if (textView != null) {
            setNumericInput(textView);
        }
    }

    /**
     * Keeps the info label in step with each value set here.
     */
    public void setQuantity(Double newValue) {
        super.setValue(newValue);
        updateInfoLabel();
    }

    /**
     * An open dialog receives the text before it is stored and the row redrawn.
     */
    public void setQuantityText(String quantityText) {
        if (cashSwitchDialog != null) {
            cashSwitchDialog.applyValue(quantityText, sizeMode.isStockType());
        }
        this.quantityText = quantityText;
        refreshView();
    }

    /**
     * Saves the current value, then refreshes the keyboard type and spinner state to match it.
     */
    public void commitValue() {
        Double newValue = (Double)getValue();
        saveValue(newValue);
        refreshEditorInput();
        updateSpinnerEnabled();
    }

    /**
     * Builds the validation message for the current value and commits the value whether or not a
     * message results; returns null when rules or holder are missing.
     */
    public String buildSummary() {
        final OrderRulesResponse orderRules = getOrderRules();
        final OrderEntryDataHolder holder = getDataHolder();

        if (orderRules != null && holder != null) {
            final Double qty = (Double) getValue();
            final String formattedQuantity = formatQuantity(qty);
            final String errorMsg = OrderUtils.getValidationMessage(
                    qty, formattedQuantity, holder.getAccountModel(), holder.getOrderTypeState(),
                    orderRules, isHolderFlagged(), holder.getValidationContext(), sizeMode);
            commitValue();
            return errorMsg;
        }

        return null;
    }


    /**
     * Response code of the last rules set, passed on to formatQuantity.
     */
    public String responseCode;

    @Override
    public boolean supportsNegativeValues() {
        return false;
    }

    /**
     * Read-only holders never use it. Otherwise it is true when precision is unset or below the
     * increment: precision 2 with increment 100 is coarse, but with increment 1 it is not. A
     * missing increment counts as 0.
     */
    @Override
    public boolean usesCoarseIncrement() {
        if (isHolderFlagged()) {
            return false;
        }
        final Integer precision = getPrecisionOverride();
        final double increment = getIncrement() != null ? getIncrement() : 0.0;
        return LogUtils.isNullOrUnset(precision) || precision < increment;
    }

    @Override
    public boolean supportsEmptyValue() {
        return false;
    }


    /**
     * Selecting cash toggles the holder's mode only when it is not read-only, and selecting shares
     * only when it is, so picking the current mode again changes nothing; each toggle
     * reinitializes the open dialog.
     */
    public CashSwitchView.Listener wheelListener = new CashSwitchView.Listener() {

        @Override
        public void onCashModeSelected() {
            if (!isHolderFlagged()) {
                getDataHolder().toggleCashMode();
                openCashSwitch();
            }
        }

        @Override
        public void onSharesModeSelected() {
            if (isHolderFlagged()) {
                getDataHolder().toggleCashMode();
                openCashSwitch();
            }
        }

        @Override
        public void onLimitSelected(double limit) {
            // The dialog is dismissed before the limit is stored on the holder.
            cashSwitchDialog.dismiss();
            getDataHolder().setCashLimit(limit);
        }

        public final void openCashSwitch() {
            // The dialog is rebuilt from an intent holding the wheel state for the current value
            // and whether the switch should show.
            Intent intent = new Intent();
            intent.putExtra(
                    "cylerel.activity.dalvarel.init_info",
                    OrderQuantityParamItem.this.updateWheelState( (Double) getValue()));
            boolean useCashSwitch = shouldShowCashSwitch();
            intent.putExtra("cylerel.activity.dalvarel.qty.cash.shares.switch", useCashSwitch);
            cashSwitchDialog.reinitialize(intent, quantityText, useCashSwitch, sizeMode.isStockType());
        }
    };

    /**
     * Crypto rows never show the switch; others show it when read-only or when cash quantity is
     * allowed.
     */
    private boolean shouldShowCashSwitch() {
        return ((isHolderFlagged() || canUseCashQty()) && !isCashQty());
    }

    @Override
    public ValueWheelDialogBase createWheelDialog(Activity activity, Intent intent, PopupWheelDialog.ValueListener listener, ViewGroup editPanel, final View backGroundView) {

        OrderEntryDataHolder holder = getDataHolder();
        boolean isReadonly = isHolderFlagged();
        boolean useCashSwitch = shouldShowCashSwitch();
        intent.putExtra("cylerel.activity.dalvarel.qty.cash.shares.switch", useCashSwitch);

        OrderRulesResponse rules = getOrderRules();
        boolean isNewOrder = holder != null && holder.isNewOrder();
        // Kept in cashSwitchDialog so the switch listener and setQuantityText can reach it until
        // the dialog closes.
        cashSwitchDialog = new TextWheelDialog(activity, intent, listener, editPanel, backGroundView, wheelListener,
                rules != null ? rules.getCashCurrency() : null, useCashSwitch, isReadonly, isNewOrder);
        // Existing read-only orders start with empty text; new or editable ones start from
        // quantityText.
        cashSwitchDialog.applyValue((isNewOrder || !isReadonly) ?  quantityText : "", sizeMode.isStockType());
        // Rules with more than 6 cash decimals leave the wheel inactive.
        cashSwitchDialog.setActive(!hasLargeDecimals(getOrderRules()));
        return cashSwitchDialog;
    }

    @Override
    public int getDecimalOffset() {
        if (!canUseCashSwitch()) {
            // If the switch is not available - disable decimal selection
            return 0;
        }
        OrderRulesResponse rules = getOrderRules();
        // Cash decimals from the rules, 0 when missing.
        return LogUtils.intOrDefault(rules != null ? rules.getCashQtyDecimals() : null, 0);
    }

    public boolean canUseCashSwitch() {
        // The switch needs fractional submit support and a holder that is not read-only.
        return isCashSupported() && !isHolderFlagged();
    }

    public boolean isCashSupported() {
        final OrderEntryDataHolder holder = getDataHolder();
        final OrderTypeWithFlags orderType = holder != null ? holder.getOrderTypeState() : null;
        Account account = holder != null ? holder.getAccountModel() : null;
        return OrderUtils.canSubmitFractional(getOrderRules(), account, orderType, sizeMode);
    }

    @Override
    public void showEditor(final Activity activity, final View editor) {
        super.showEditor(activity, editor);
        CurrentTabsModel.getInstance().getHints().markShown("CASH_QTY_BLINK");
    }

    @Override
    public void onWheelDialogClosed() {
        // The reference is cleared first, so later setQuantityText calls stop writing into the
        // closed dialog, before any pending editor reopen runs.
        cashSwitchDialog = null;
        applyPendingQuantity();
        getDataHolder().onQuantityEditorClosed();
    }

    @Override
    public void onWheelDialogOpened() {
        super.onWheelDialogOpened();
        getDataHolder().onQuantityEditorOpened();
    }

    @Override
    public Double parseValue(String s) {
        if (StringUtils.contains(s, " ")) {
            return super.parseValue(s);
        }

        return super.parseValue(s);
    }

    @Override
    public String formatDouble(Double value) {
        if (value == null) {
            return "";
        }
        OrderRulesResponse orderResp = getOrderRules();
        final DecimalFormat dec = orderResp != null ? orderResp.getSizeFormat() : null;
        return BaseUIUtil.toDisplayText(OrderRulesResponse.formatQuantityText(value, sizeMode, getDataHolder().side(), dec)).toString();
    }

    /**
     * Non-cash rows take the rules' exchange label when set and keep it in exchangeLabel. Cash
     * rows keep the default title except for market buys (side 'B'), which get their own label.
     * The estimate view is refreshed last.
     */
    public void updateExchangeLabel(final OrderRulesResponse orderRules) {
        String text = defaultLabel;
        if (!isCashQty()) {
            exchangeLabel = orderRules != null ? orderRules.getExchangeLabel() : null;
            if (StringUtils.isNotEmpty(exchangeLabel)) {
                text = exchangeLabel;
            }
        } else {
            if ('B' == (getDataHolder().side()) && getDataHolder().getOrderTypeOrDefault() == OrderTypeToken.MARKET){
                text = ResourceStrings.get(StringIds.cash_buy_market_label);
            }
        }
        getTitleHolder().setTitle(text);
        updateEstimateView();
    }
    /**
     * Last exchange label read from rules; cash rows leave it unchanged.
     */
    public String exchangeLabel;

}
