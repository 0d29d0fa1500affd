/*
 * Edits the order's trailing amount as a number, either through typed text, plus and minus steps,
 * or a wheel picker dialog. While PriceRules are unset, text is parsed and printed with plain
 * Double conversion. Once setRules supplies rules, parsing and formatting go through those rules,
 * and steps go through PriceCalculator using tickSize. showPicker dereferences rules, so setRules
 * must be called before it runs. A null value means the field is blank, and it counts as valid.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import control.OrderPriceUtils;
import control.PriceRules;

import cylerel.shared.ui.component.PriceCalculator;
import cylerel.shared.util.BaseUIUtil;

import orders.CodeNamePair;
import orders.OrderView;

import resources.ViewIds;

import util.StringUtils;

import dalvarel.RecordWheelDialog;

public class NumericOrderParamItem extends BaseOrderParamItem {
    public PriceRules rules;
    /**
     * Step size for applyStep and for the picker's tick wheel. It starts at 1.0 until setTickSize
     * changes it.
     */
    public Double tickSize = 1.0;

    public NumericOrderParamItem(OrderEntryFragment orderEntry, OrderEntryPresenter.OrderEntryListener orderEntryListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, orderEntry.getActivity(), null, orderEntry.findViewById(ViewIds.k0), ViewIds.K, ViewIds.V1,
                ViewIds.K0, ViewIds.L0, ViewIds.M0, ViewIds.N0, orderEntryListener);
    }

    @Override
    public void applyOrderValue(Object orderValue) {
        // The trailing amount may already be a Double. Any other value is parsed from its text
        // form.
        Object value = ((OrderView)orderValue).getTrailingAmt();
        if (value instanceof Double) {
            setValue((Double)value);
        } else {
            setValue(parseValue(StringUtils.asText(value)));
        }
    }

    @Override
    public CodeNamePair getDataSource() {
        return BaseOrderEntryDataHolder.ROW_7;
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double) value);
    }

    @Override
    public void applyStep(boolean up) {
        Double current = (Double) getValue();
        // A blank field steps from zero, so pressing up on an empty field adds one tick to 0.
        double next = current == null ? 0 : current;
        OrderPriceUtils priceUtils = up ? PriceCalculator.addPrice(next, rules, tickSize) : PriceCalculator.subtractPrice(next, rules, tickSize);
        applyValue(priceUtils.getPrice());
    }

    @Override
    public int getFieldViewId() {
        return ViewIds.Ab;
    }

    @Override
    public void applyText(String text) {
        applyValue(parseValue(text));
    }

    @Override
    public void updateEnabled() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Editable only when the holder allows adjustment and overnight is not supported.
        setEnabled(dataHolder.isAdjustmentAllowed() && !dataHolder.isOvernightSupported());
    }

    @Override
    public boolean isValidValue(Object val) {
        return isBlankOrValid((Double) val);
    }

    @Override
    public void showPicker(Activity activity, View anchor) {
        // Returns at once while a dialog is already showing, so repeated taps do not stack
        // pickers.
        if (getDialog() != null) {
            return;
        }

        Double value = (Double) getValue();
        // A blank or non-finite value opens the picker at 0.
        if (!isBlankOrValid(value) || value == null) value = 0d;

        OrderPriceUtils priceUtils = rules.priceFor(value);
        OrderPriceUtils tickUtils = rules.priceFor(tickSize);
        Dialog dialog = new RecordWheelDialog(activity, rules, priceUtils, tickUtils, null,
                this, null, getDataHolder().getRecordSource().contentView(), anchor, false,getDataHolder(), true);
        showDialog(dialog);
    }

    @Override
    public Double parseValue(String text) {
        double price;
        if (StringUtils.isBlank(text)) {
            // Blank text returns null, which the item treats as an unset value.
            return null;
        }

        text = text.trim();
        try {
            if (rules == null) {
                // Without rules, text such as "1.5" becomes 1.5 through Double.parseDouble.
                price = Double.parseDouble(text);
            } else {
                if (rules.parsePrice(text) != null) {
                    price = rules.parsePrice(text);
                } else {
                    // Text that the rules cannot parse becomes 0.0 rather than null.
                    price = 0.0;
                }
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException stores Double.MAX_VALUE, so "abc" with no rules yields
            // MAX_VALUE.
            price = Double.MAX_VALUE;
        }

        return price;
    }

    public String formatDouble(Double value) {
        String valueText;
        if (rules == null) {
            // Without rules, null prints as an empty string and other values use Double.toString.
            valueText = value != null ? value.toString() : "";
        } else {
            // With rules, a value the rules cannot price prints as an empty string.
            valueText = rules.priceFor(value) != null ? OrderUtils.formatPrice(value, rules) : "";
        }
        return BaseUIUtil.stripFormatting(valueText).toString();
    }

    public void setTickSize(Double tickSize) {
        this.tickSize = tickSize;
    }

    public boolean isBlankOrValid(Double value) {
        // Null counts as valid because it stands for a blank field.
        return value == null || OrderUtils.isFiniteNumber(value);
    }

    public void setRules(PriceRules rules) {
        this.rules = rules;
    }
}
