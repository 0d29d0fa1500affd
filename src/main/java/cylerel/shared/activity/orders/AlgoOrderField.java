/*
 * Drives the limit-price entry field for algorithmic orders on the order entry screen. The field
 * switches between a numeric price input and a fixed algo-market label. Values arrive from an
 * existing order record through onValueSet, from the data holder through refreshFromHolder, or
 * through setValue2. setValue2 and onEnabledChanged both re-run updateAlgoViews, so the input,
 * step controls and label follow the drop-down mode and the enabled state. AlgoViewHolder owns the
 * label, and an optional hint view is filled when order rules arrive. Display text, validity and
 * the empty check all test isAlgoMarket2 first.
 */
package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import app.contract.SecType;

import control.OrderPriceUtils;

import fields.AccountFields;

import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;

import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import resources.ColorIds;
import resources.DimenResIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import common.OrderStringUtils;

import utils.LogUtils;

public class AlgoOrderField extends RulesOrderParamItem {

    /**
     * Resolved once when the class loads, then reused by initHint for every instance.
     */
    public static final String ALGO_HINT = ResourceStrings.getString(StringIds.algoHint);
    public final AlgoViewHolder algoHolder;
    public final TextView hintView;

    public AlgoOrderField(final OrderEntryFragment frg, final OrderEntryPresenter.OrderEntryListener listener, final OrderEntryDataHolder dataHolder) {
        this(dataHolder, frg, null, frg.findViewById(ViewIds.algoFieldContainer), ViewIds.algoField, ViewIds.algoFieldAlt, listener,
                ViewIds.algoFieldLayout, ViewIds.algoIncrementSmall, ViewIds.algoIncrementLarge, ViewIds.algoDecrementLarge);
    }


    /**
     * Main constructor; the short one fills in the algo view ids. algoHolder casts getViewHolder()
     * to AlgoViewHolder, which matches what createViewHolder returns.
     */
    public AlgoOrderField(final OrderEntryDataHolder dataHolder,
                          final OrderEntryFragment frg, final ArrayList disabledStates, final View parentView,
                          final int id, final int altFieldId, final OrderEntryPresenter.OrderEntryListener listener,
                          int fieldLayout, int incrementSmallViewId, int incrementLargeViewId, int decrementLargeViewId) {
        super(dataHolder, frg, disabledStates, parentView, id, altFieldId, listener, fieldLayout, incrementSmallViewId, incrementLargeViewId, decrementLargeViewId);
        getInputView().setHintTextColor(BaseUIUtil.resolveColor(frg.getActivity(), ColorIds.hintText));
        initHint();
        algoHolder = (AlgoViewHolder) getViewHolder();
        final boolean isCrypto = SecType.isCrypto(SecType.fromCode(frg.getRecord().getSecTypeCode()));
        // The hint view is looked up only for algo orders on crypto security types. For any other
        // type it stays null, and onRulesReceived skips it.
        hintView = isAlgoOrder() && isCrypto ? (TextView) frg.findViewById(ViewIds.algoHint) : null;
    }

    @Override
    public OrderEntryFieldSection createViewHolder(final OrderSectionBuilder builder) {
        return new AlgoViewHolder(this, builder);
    }

    @Override
    public void onValueSet(final Object val) {
        // The value passed in must be an OrderView; its limit becomes the field value.
        OrderView oldRecord = (OrderView) val;
        Object newVal = extractValue(oldRecord);
        setValueFrom(newVal);
        // Text values are also parsed as a price. If parsing throws NumberFormatException, for
        // example on non-numeric text, the text is shown raw instead.
        if (newVal instanceof String) {
            try {
                parsePrice((String) newVal);
            } catch (NumberFormatException e) {
                setRawText((String) newVal);
            }
        }
    }

    /**
     * Subclasses can override this to read a different price from the record.
     */
    public Object extractValue(final OrderView oldRecord) {
        return oldRecord.getLimit();
    }

    @Override
    public void applyText(String text) {
        // In algo-market mode the field displays the algo-market label. Text equal to that label,
        // compared ignoring case, is therefore not passed to the base field; any other text is.
        if (!isAlgoMarket2() || !LogUtils.equalsIgnoreCaseNullable(ResourceStrings.getString(StringIds.algoMarket), text)) {
            super.applyText(text);
        }
    }

    /**
     * True only for algo orders whose drop-down mode is algo market.
     */
    public boolean isAlgoMarket2() {
        if (!isAlgoOrder()) {
            return false;
        }
        return getDataHolder().getDropDownMode().isAlgoMarket();
    }

    /**
     * Enabled and not algo market shows the input and step controls and hides the label. Enabled
     * and algo market hides the input and controls and shows the label. Disabled hides all three.
     */
    public final void updateAlgoViews() {
        getDataHolder();
        if (!isAlgoOrder()) {
            return;
        }
        final boolean isAlgoMarket = isAlgoMarket2();
        final boolean enabled = isFieldEnabled();
        BaseUIUtil.setVisible(getInputView(), enabled && !isAlgoMarket);
        setControlsVisible(!isAlgoMarket && enabled);
        algoHolder.setLabelVisible(enabled && isAlgoMarket);
    }

    /**
     * getDataHolderType returns ROW_1 in this class, so this holds unless a subclass overrides it.
     */
    public final boolean isAlgoOrder() {
        return getDataHolderType() == BaseOrderEntryDataHolder.ROW_1;
    }

    /**
     * Numeric entry is used unless the order is in cash quantity; treatEmptyAsZero uses the
     * opposite condition.
     */
    @Override
    public boolean isNumeric() {
        return !getDataHolder().isCashQuantity();
    }

    @Override
    public int getHintResId() {
        return ResourceStrings.getDimensionPixelSize(DimenResIds.algoFieldSize);
    }

    @Override
    public int getFieldViewId() {
        return ViewIds.algoFieldView;
    }

    /**
     * Visibility depends on isFieldEnabled, so the algo views are updated after the base class has
     * handled the change.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        updateAlgoViews();
    }

    @Override
    public int getFieldType() {
        return AccountFields.ALGO_FIELD.getId();
    }

    /**
     * Casts to Double, so any other non-null type throws ClassCastException.
     */
    @Override
    public void setValue2(Object val) {
        setPriceAndRefresh((Double) val);
    }

    /**
     * Calls the base setValue2 directly, because calling this class's setValue2 here would loop
     * back into this method.
     */
    public void setPriceAndRefresh(final Double price) {
        super.setValue2(price);
        updateAlgoViews();
    }

    @Override
    public String formatValueForDisplay(Object value) {
        return formatDisplayValue((Double) value);
    }

    /**
     * Both bounds must be set, non-zero and not the max value; OrderPriceUtils then picks between
     * them by order side. Otherwise the base default applies.
     */
    @Override
    public Double getDefaultValue() {
        Double min = getDataHolder().getLowerPrice();
        Double max = getDataHolder().getUpperPrice();
        if (!LogUtils.isNullOrZeroOrMax(min) && !LogUtils.isNullOrZeroOrMax(max)) {
            return OrderPriceUtils.selectPrice(getDataHolder().side(), min, max);
        }
        return super.getDefaultValue();
    }

    public void applyDefault() {
        updateValue(getValue());
    }

    @Override
    public void refreshFromHolder() {
        setFieldValue(getDataHolder().getAlgoValue());
    }

    @Override
    public boolean isValidValue(Object value) {
        return isEmptyOrInvalid((Double) value);
    }

    /**
     * Editable only when all four hold: overnight trading is not supported, MIDPRICE is among the
     * available order types, the order is modifiable and the order is new.
     */
    @Override
    public boolean canEditSize() {
        OrderEntryDataHolder order = getDataHolder();
        return !order.isOvernightSupported() && order.getAvailableOrderTypes().contains(new OrderTypeWithFlags(OrderTypeToken.MIDPRICE.getCode()))
                && order.isModifiable() && order.isNewOrder();
    }

    @Override
    public CodeNamePair getDataHolderType() {
        return BaseOrderEntryDataHolder.ROW_1;
    }

    @Override
    public void onRulesReceived(OrderRulesResponse rules) {
        super.onRulesReceived(rules);
        // The hint is shown only when the rules carry a non-empty value. A null hint is written as
        // empty text.
        if (hintView != null) {
            String hintValue = rules.getAlgoHint();
            hintView.setText(OrderStringUtils.nullToEmpty(hintValue));
            BaseUIUtil.setShown(OrderStringUtils.isNotEmpty(hintValue), hintView);
        }
    }

    @Override
    public boolean usesRecordSnapshot() {
        return true;
    }

    /**
     * In algo-market mode the label text replaces any price, including null.
     */
    @Override
    public String formatDisplayValue(final Double price) {
        if (isAlgoMarket2()) {
            return ResourceStrings.getString(StringIds.algoMarket);
        }
        return super.formatDisplayValue(price);
    }

    @Override
    public boolean treatEmptyAsZero() {
        return getDataHolder().isCashQuantity();
    }

    /**
     * Algo-market mode counts every value as empty or invalid, whatever the price.
     */
    @Override
    public boolean isEmptyOrInvalid(Double value) {
        if (!isAlgoMarket2()) {
            return super.isEmptyOrInvalid(value);
        }
        return true;
    }

    /**
     * New orders need MARKET in the received rules' order types, and missing rules count as no.
     * Existing orders check whether the types allowed for the current order type token and the
     * record's security type accept MARKET.
     */
    @Override
    public boolean hasRequiredOrderType() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        if (dataHolder == null) {
            return false;
        }
        if (!isAlgoOrder()) {
            return false;
        }
        if (dataHolder.isNewOrder()) {
            OrderRulesResponse rules = getOrderRules();
            return rules != null && rules.getOrderTypes(true).findByToken(OrderTypeToken.MARKET) != null;
        } else {
            return OrderEntryDataHolder.getAllowedOrderTypes(dataHolder.getOrderTypeToken(),
                    SecType.fromCode(dataHolder.getRecordSource().getRecord().getSecTypeCode()))
                    .accept(new OrderTypeWithFlags(OrderTypeToken.MARKET.getCode()));
        }
    }

    /**
     * Adds the algo-market label to the base field section. The label view may be absent from the
     * layout, so both methods guard against null.
     */
    public class AlgoViewHolder extends BaseOrderParamItem.AlgoFieldBase {
        public final TextView label;

        public AlgoViewHolder(final BaseOrderParamItem item, final OrderSectionBuilder builder) {
            super(item, builder);
            label = (TextView) getRootView().findViewById(ViewIds.algoMarketLabel);
            if (label != null) {
                label.setText(ResourceStrings.getString(StringIds.algoMarket));
            }
        }

        public void setLabelVisible(boolean visible) {
            if (label != null) {
                BaseUIUtil.setVisible(label, visible);
            }
        }
    }

    public void initHint() {
        getHintHolder().setHint(ALGO_HINT);
    }
}
