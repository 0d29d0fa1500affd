/*
 * Provides the base for price-like order fields driven by an order rules response. Incoming rules
 * are stored and applied to the text field. Typed text is parsed against the response through
 * OrderUtils, or through PriceCalculator when it is applied. Steps use an increment that
 * OrderUtils derives from the current value and the order rules. The picker is a RecordWheelDialog
 * that opens at the current value, or at a reference price when no value is set. Subclasses tune
 * behavior through treatEmptyAsZero, isClearable, isNumeric, usesRecordSnapshot, getLimitOverride,
 * shouldRefreshRules and getDefaultValue.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import control.OrderPriceUtils;
import control.PriceRules;

import cylerel.shared.ui.component.PriceCalculator;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;

import orders.OrderRulesResponse;

import util.StringUtils;

import utils.LogUtils;

import dalvarel.RecordWheelDialog;

public abstract class RulesOrderParamItem extends BaseOrderParamItem {
    /**
     * Null until onRulesReceived runs, so getRules returns null before then.
     */
    public OrderRulesResponse rulesResponse;
    public final OrderEntryFragment orderEntry;

    public RulesOrderParamItem(OrderEntryDataHolder dataHolder, OrderEntryFragment orderEntry, ArrayList tif, View mainView, int id, int labelId,
            OrderEntryPresenter.OrderEntryListener orderEntryListener, int decId1, int incId1, int resetViewId, int pickerViewId, int hintId, int hintResId) {
        this(dataHolder, orderEntry, tif, mainView, id, labelId, orderEntryListener, decId1, incId1, resetViewId, pickerViewId);
        // The hint text is set only when the hint view exists and is a TextView.
        View hintView = mainView.findViewById(hintId);
        if (hintView instanceof TextView) {
            ((TextView) hintView).setText(hintResId);
        }
    }

    public RulesOrderParamItem(OrderEntryDataHolder dataHolder, OrderEntryFragment orderEntry, ArrayList tif, View mainView, int id, int labelId,
            OrderEntryPresenter.OrderEntryListener orderEntryListener, int decId1, int incId1, int resetViewId, int pickerViewId) {
        super(dataHolder, orderEntry.getActivity(), tif, mainView, id, labelId, decId1, incId1, resetViewId, pickerViewId, orderEntryListener);
        this.orderEntry = orderEntry;
    }

    public Double parsePrice(String text) {
        return OrderUtils.parsePriceValue(text, rulesResponse);
    }

    @Override
    public void onRulesReceived(OrderRulesResponse rulesResponse) {
        this.rulesResponse = rulesResponse;
        // Rules reach the view only when the text field exists and the subclass allows a refresh.
        if (getTextField() != null && shouldRefreshRules()) {
            BaseUIUtil.applyRulesToView(getTextField(), getRules());
        }
    }

    public PriceRules getRules() {
        return rulesResponse != null ? rulesResponse.getPriceRules() : null;
    }

    public void setValueFrom(Object val) {
        // A Double is used as is. Any other value is parsed from its text, and null is parsed from
        // empty text.
        setValue(val instanceof Double ? (Double)val : parseValue(val != null ? val.toString() : ""));
    }

    public boolean shouldRefreshRules() {
        return true;
    }

    @Override
    public String formatValue(Object value) {
        return formatAsText((Double) value);
    }

    @Override
    public boolean resetToZero() {
        // Resets to a plain 0, not to a PriceRules sentinel.
        setValue(0d);
        return true;
    }

    @Override
    public void applyStep(boolean up) {
        Double current = (Double) getValue();
        if (current == null) {
            // A blank field steps from 0.
            current = 0d;
        } else if (PriceRules.isMaxValue(current) || PriceRules.isUnsetValue(current)) {
            // The max or unset sentinel steps from the reference price instead, so the first step
            // lands near the market.
            current = getDefaultValue();
        }

        // The increment depends on the current value, so the step size can change as the price
        // moves.
        double priceIncrement = getIncrement(current);
        OrderPriceUtils priceUtils = up ? PriceCalculator.addPrice(current, getRules(), priceIncrement)
                : PriceCalculator.subtractPrice(current, getRules(), priceIncrement);

        applyValue(priceUtils.getPrice());
    }

    @Override
    public void applyText(String text) {
        PriceRules rules = getRules();
        Double storedValue = (Double) getStoredValue();

        if (rules != null) {
            OrderPriceUtils priceUtils = PriceCalculator.parsePrice(BaseUIUtil.normalize(text), isNumeric(), treatEmptyAsZero(),
                    isClearable(), rules);
            // A null result from PriceCalculator means the text was rejected, and the display is
            // reset to the stored value's text.
            if (priceUtils != null) {
                applyValue(priceUtils.getPrice());
            } else {
                // The stored value is redisplayed when it passes isEmptyOrInvalid, and otherwise
                // the field is emptied.
                String textValue = isEmptyOrInvalid(storedValue) ? formatAsText(storedValue) : "";
                setDisplayText(textValue);
            }
        } else {
            String textValue = isEmptyOrInvalid(storedValue) ? formatAsText(storedValue) : "";
            setDisplayText(textValue);
            // Without rules, typed text is never applied. The display reverts and an error is
            // logged.
            LogUtils.logError("Price rules are not defined. Cannot apply value.");
        }
    }

    @Override
    public String formatValueForDisplay(Object value) {
        return formatDisplayValue((Double) value);
    }

    @Override
    public boolean isValidValue(Object val) {
        return isEmptyOrInvalid((Double) val);
    }

    @Override
    public void showPicker(Activity activity, View anchor) {
        Double value = LogUtils.doubleOrDefault(getValue(), 0.0);
        // A value of 0, the unset sentinel or the max sentinel counts as not set. The picker then
        // opens at the reference price, and valueSet tells the dialog this.
        boolean valueSet = value != 0.0 && !PriceRules.isUnsetValue(value)  && !PriceRules.isMaxValue(value);
        if (!valueSet) {
            value = getDefaultValue();
        }

        PriceRules rules = getRules();

        // No picker opens without rules, though the default value has already been computed by
        // this point.
        if (rules == null) {
            return;
        }

        OrderPriceUtils priceUtils = rules.priceFor(value);
        // The tick wheel uses the increment at the opening value.
        OrderPriceUtils tickUtils = rules.incrementFor(getIncrement(value));
        Dialog dialog = createDialog(activity, anchor, rules, priceUtils, tickUtils, valueSet);
        showDialog(dialog);
    }

    public Dialog createDialog(Activity activity, View anchor, PriceRules rules, OrderPriceUtils valueUtils, OrderPriceUtils tickUtils, boolean valueSet) {
        // The record snapshot goes to the dialog only when the subclass opts in.
        return new RecordWheelDialog(activity, rules, valueUtils, tickUtils, getLimitOverride(), this,
                usesRecordSnapshot() ? orderEntry.getRecordOrSnapshot() : null, orderEntry.contentView(), anchor, isClearable(), getDataHolder(), valueSet);
    }

    public boolean usesRecordSnapshot() {
        return false;
    }

    public String formatDisplayValue(Double value) {
        if (PriceRules.isMaxValue(value)) {
            // The max sentinel displays as empty text.
            return "";
        } else {
            return super.formatValueForDisplay(value);
        }
    }

    public Double getDefaultValue() {
        return OrderUtils.getReferencePrice(orderEntry.getRecordOrSnapshot(), orderEntry.side(), getOrderRules());
    }

    @Override
    public Double parseValue(String text) {
        text = OrderEntryPresenter.normalizeInput(text);
        Double price;
        if (StringUtils.isBlank(text)) {
            // Blank text becomes EMPTY_VALUE, and so does a NumberFormatException from parsePrice.
            return PriceRules.EMPTY_VALUE;
        } else {
            try {
                price = parsePrice(text);
            } catch (NumberFormatException e) {
                price = PriceRules.EMPTY_VALUE;
            }
        }
        return price;
    }

    public double getIncrement(Double value) {
        // Derived from the value and the order rules, so different price levels can have different
        // increments.
        return OrderUtils.getPriceValue(value, getOrderRules());
    }

    public String formatAsText(Double d) {
        return OrderUtils.formatNullableValue(d, getRules(), treatEmptyAsZero());
    }

    @Override
    public Double getValue() {
        // Blank display text means EMPTY_VALUE only when the subclass treats empty as zero.
        // Otherwise the parent's value is returned.
        if (StringUtils.isBlank(OrderEntryPresenter.normalizeInput(BaseUIUtil.normalize(getDisplayText()))) && treatEmptyAsZero()) {
            return PriceRules.EMPTY_VALUE;
        } else {
            return (Double) super.getValue();
        }
    }

    public boolean treatEmptyAsZero() {
        return false;
    }

    public boolean isClearable() {
        return false;
    }

    public boolean isNumeric() {
        return true;
    }

    public boolean isEmptyOrInvalid(Double value) {
        // && binds before ||, so the result is true for any finite number, or for null, zero or
        // max when the field is not numeric. With the default isNumeric of true, it reduces to the
        // finite check.
        return LogUtils.isNullOrZeroOrMax(value) && !isNumeric() || OrderUtils.isFiniteNumber(value);
    }

    public OrderPriceUtils getLimitOverride() {
        return null;
    }
}
