/*
 * Provides an abstract field for a stop price that uses PriceRules sentinel values rather than
 * null. Blank text maps to ZERO_VALUE, and an unset value displays as DEFAULT_TEXT. A down step
 * from the unset value does nothing, and a down step from 0 or from exactly one increment lands on
 * ZERO_VALUE. Other steps use the parent's logic. While the text field has focus, getValue
 * re-reads the text into the stored value. The field is always clearable and numeric.
 */
package cylerel.shared.activity.orders;

import android.view.View;

import control.PriceRules;

import orders.CodeNamePair;
import orders.OrderView;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

public abstract class PriceParamItem extends AlgoOrderField {
    /**
     * Resolved once when the class loads, so it is shared by every instance.
     */
    public static final String helpText = ResourceStrings.getString(StringIds.tj);

    public PriceParamItem(OrderEntryFragment orderEntry, OrderEntryPresenter.OrderEntryListener orderEntryListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, orderEntry, null, orderEntry.findViewById(ViewIds.h0), ViewIds.I, ViewIds.R1, orderEntryListener,
                ViewIds.w0, ViewIds.x0, ViewIds.y0, ViewIds.z0);
    }

    @Override
    public Object extractValue(OrderView orderValue) {
        return orderValue.getStopPrice();
    }

    @Override
    public void initHint() {
        getHintView().setHint(helpText);
    }

    @Override
    public CodeNamePair getDataSource() {
        return BaseOrderEntryDataHolder.ROW_19;
    }

    @Override
    public String formatValue(Object value) {
        return formatAsText((Double) value);
    }

    @Override
    public boolean resetToZero() {
        // Resets to the ZERO_VALUE sentinel, not to a plain 0.
        setValue(PriceRules.ZERO_VALUE);
        return true;
    }

    @Override
    public void applyStep(boolean up) {
        if (!up) {
            Double current = (Double) getStoredValue();
            // A down step on an unset price does nothing.
            if (PriceRules.isUnsetValue(current)) {
                return;
            } else if (current == 0 || current == getIncrement(current)) {
                applyValue(PriceRules.ZERO_VALUE);
                return;
            }
        }
        super.applyStep(up);
    }

    @Override
    public int getFieldViewId() {
        return ViewIds.xb;
    }

    @Override
    public void updateEnabled() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Editable only when the holder allows a price and overnight is not supported.
        setEnabled(dataHolder.isPriceAllowed() && !dataHolder.isOvernightSupported());
    }

    @Override
    public boolean canEditSize() {
        return false;
    }

    @Override
    public void setDisplayText(String text) {
        // A blank display over an unset stored value empties the text field and marks it cleared,
        // instead of showing formatted text.
        if (isClearable() && (StringUtils.isBlank(text) || PriceRules.isBlankText(text)) && PriceRules.isUnsetValue((Double) getStoredValue())) {
            getTextField().setText("");
            markCleared(true);
        } else {
            super.setDisplayText(text);
        }
    }

    @Override
    public Double parseValue(String text) {
        text = OrderEntryPresenter.normalizeInput(text);
        if (PriceRules.isBlankText(text)) {
            // Blank-marker text parses to ZERO_VALUE before any price parsing.
            return PriceRules.ZERO_VALUE;
        }
        return super.parseValue(text);
    }

    @Override
    public String formatAsText(Double d) {
        return PriceRules.isUnsetValue(d) ? PriceRules.DEFAULT_TEXT : super.formatAsText(d);
    }

    @Override
    public Double getValue() {
        View view = getTextField();
        String text = OrderEntryPresenter.normalizeInput(getDisplayText());
        // Blank-marker text returns ZERO_VALUE whether or not the field has focus.
        if (PriceRules.isBlankText(text)) {
            return PriceRules.ZERO_VALUE;
        } else if (view.hasFocus()) {
            Double value = (Double)getStoredValue();
            if (StringUtils.isBlank(text)) {
                // Empty focused text keeps MAX_VALUE when the stored value was the max sentinel,
                // and otherwise stores Double.MIN_VALUE.
                setStoredValue(PriceRules.isMaxValue(value) ? Double.MAX_VALUE : Double.MIN_VALUE);
            } else {
                Double prev = parseValue(text);
                setStoredValue(prev);
            }
        }

        return (Double) getStoredValue();
    }

    @Override
    public boolean isClearable() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }
}
