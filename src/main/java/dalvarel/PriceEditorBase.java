/*
 * Order-entry field for a price: it parses and formats values with a floored DecimalFormat, steps
 * the value up or down by an increment, and can open a wheel dialog to pick a price.
 * updateWheelState refreshes the shared PriceLadder with the current anchor, increment and
 * subclass options, and both updateWheel and showEditor go through it. Stepping rounds the current
 * value to the increment and formats it with PriceWheel before applyValue. The dialog's selection
 * comes back through two chained listeners into applyValue. Subclasses tune precision and fraction
 * handling through allowsFraction, isRounded, isInverted, getPrecisionOverride and
 * getDecimalOffset.
 */
package dalvarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cylerel.shared.activity.orders.BaseOrderParamItem;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.ui.component.PriceWheel;
import cylerel.shared.util.BaseUIUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.OrderRulesResponse;

import resources.ViewIds;

import util.StringUtils;

import utils.NumberUtils;

public abstract class PriceEditorBase extends BaseOrderParamItem {

    /**
     * Default used when the field has no value and when parsing fails.
     */
    public static final Double ZERO = 0.0d;

    public final PriceLadder wheelState;
    public DecimalFormat formatter;
    public OrderRulesResponse orderRules;
    public final ViewGroup container;

    /**
     * Step for the wheel buttons and the dialog; the ladder built in the constructor starts with
     * 0.01, and updateWheelState copies the current increment into it on each call.
     */
    public Double increment = 0.01d;

    public PriceEditorBase(
            ViewGroup container,
            OrderEntryDataHolder dataHolder,
            Activity activity,
            ArrayList fields,
            View mainView,
            int wheelUpId,
            int wheelDownId,
            int orderImageId,
            int orderAnchorId,
            int orderTextId,
            int orderTipId,
            OrderEntryPresenter.OrderEntryListener orderEntryListener) {

        super(dataHolder,
                activity,
                fields,
                mainView,
                wheelUpId,
                wheelDownId,
                orderImageId,
                orderAnchorId,
                orderTextId,
                orderTipId,
                orderEntryListener);

        this.container = container;
        // Floors extra fraction digits and shows at least one integer and two fraction digits
        // without grouping, so 5 shows as 5.00 and 0.5 as 0.50, with the decimal separator set by
        // the format.
        formatter = NumberUtils.createDecimalFormat();
        formatter.setRoundingMode(RoundingMode.FLOOR);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);

        EditText ed = getEditText();
        if (ed != null) {
            setNumericInput(ed);
        }

        wheelState = new PriceLadder(ZERO, increment.doubleValue());
    }

    public static DecimalFormat getFormatter(PriceEditorBase editor) {
        return editor.formatter;
    }

    public static Double getStepOf(PriceEditorBase editor) {
        return editor.increment;
    }

    public boolean isValidValue(Double value) {
        return OrderUtils.isFiniteNumber(value);
    }

    @Override
    public void onValueCleared(Object oldValue) {
    }

    public boolean allowsFraction() {
        return true;
    }

    public boolean isRounded() {
        return true;
    }

    public boolean isInverted() {
        return false;
    }

    public Integer getPrecisionOverride() {
        return null;
    }

    public void setNumericInput(EditText editor) {
        // Numeric keyboard that accepts a decimal point and a sign.
        editor.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED |
                InputType.TYPE_NUMBER_VARIATION_NORMAL);
    }

    public PriceLadder getWheelState() {
        return wheelState;
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double)value);
    }

    @Override
    public void updateWheel(boolean up) {
        Object object = getValue();
        Double prev = (Double)object;
        // An empty field steps from zero.
        if(prev == null){
            prev = ZERO;
        }
        // Local copy, so a rebuilt ladder's direction-biased increment affects only this step and
        // leaves the field unchanged.
        Double increment = this.increment;
        PriceLadder ladder = updateWheelState(prev);

        // When the ladder reports it needs rebuilding, it is re-anchored at the current value and
        // the step is replaced by the ladder's increment for the chosen direction.
        if (ladder.needsRebuild()) {
            ladder.setAnchorPrice(prev).setTickSize(increment);
            ladder.rebuild();
            increment = ladder.incrementWithBias(prev, up);
        }

        double prevRounded = prev;
        // The value is snapped to the increment in the step's direction before PriceWheel formats
        // the next value up or down, and the result goes in as text through applyValue.
        prevRounded = OrderUtils.roundToIncrement(prevRounded, increment, up);
        String value = up ?
                PriceWheel.formatUp(prevRounded, increment, allowsFraction(), isRounded()) :
                PriceWheel.formatDown(prevRounded, increment, allowsFraction(), isRounded());
        applyValue(value);
    }

    @Override
    public int getValueFieldId() {
        return ViewIds.valueField;
    }

    @Override
    public void onTextChanged(String text) {
        final Double step = increment;
        // Typed text is reformatted against the current increment before it is applied.
        String value = PriceWheel.formatInput(
                text,
                step,
                null);
        applyValue(value);
    }

    @Override
    public boolean isValueValid(Object object) {
        return isValidValue((Double) object);
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        this.orderRules = orderRules;
    }

    @Override
    public void showEditor(Activity owner, View anchor) {
        // One dialog per editor: while one is recorded, further calls do nothing.
        if (getDialog() != null) {
            return;
        }
        final ValueWheelDialogBase.OnValueSetListener listener = new ValueWheelDialogBase.OnValueSetListener() {
            @Override
            public void onValueSet(DialogInterface dialog, Double value) {
                dialog.dismiss();
                applyValue(value);
            }
        };
        // The ladder stored in the intent is the same wheelState instance, freshly anchored at the
        // initial value.
        Double price = (Double) getInitialValue();
        Intent intent = new Intent();
        PriceLadder ladder = updateWheelState(price);
        intent.putExtra("cylerel.activity.dalvarel.init_info", ladder);

        // The dialog's listener dismisses the dialog and hands the value to the outer listener,
        // which dismisses again and applies the value to this field.
        final Dialog dialog = createWheelDialog(owner, intent, new PopupWheelDialog.ValueListener() {
            @Override
            public void onValueSet(DialogInterface dialog, Double newValue) {
                dialog.dismiss();
                listener.onValueSet(dialog, newValue == null ? null : newValue);
            }
        }, container, anchor);

        // The dialog is shown 110 ms later on the activity's decor view but recorded right away,
        // so calls during the delay hit the guard above.
        owner.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 110);
        setDialog(dialog);
    }

    public ValueWheelDialogBase createWheelDialog(final Activity owner, Intent intent, final PopupWheelDialog.ValueListener listener, ViewGroup container, View anchor) {
        return new ValueWheelDialogBase(owner, intent, listener, this.container, anchor) {
            @Override
            public void bindWheel(ViewGroup coreContainer) {
                // The wheel steps by the editor's increment, shares its formatter and accepts any
                // value from 0 up to Double.MAX_VALUE.
                PriceWheel wheel = new PriceWheel(coreContainer, getStepOf(PriceEditorBase.this).doubleValue());
                wheel.setFormat(getFormatter(PriceEditorBase.this));
                wheel.setMinimum(0);
                wheel.setMaximum(Double.MAX_VALUE);
                setWheel(wheel);
            }
        };
    }

    public PriceLadder updateWheelState(Double price) {
        // Setting the minimum price to the increment keeps the ladder from offering values below
        // one step; fraction mode, decimals and reference value come from the overridable hooks,
        // and the same wheelState is returned on every call.
        wheelState.setAnchorPrice(price)
                .setTickSize(increment)
                .setMinPrice(increment);
        wheelState.setFractionalEnabled(isInverted());
        wheelState.setDecimals(getDecimalOffset());
        wheelState.setReferenceValue(getPrecisionOverride());
        return wheelState;
    }

    public int getDecimalOffset() {
        return 0;
    }

    @Override
    public Double parseValue(String text) {
        // Null becomes an empty string, and text the formatter can't parse gives ZERO rather than
        // null.
        try {
            text = StringUtils.emptyIfNull(text).trim();
            Number number = formatter.parse(BaseUIUtil.normalizeNumber(text));
            return number.doubleValue();
        } catch (NumberFormatException ex) {
        } catch (ParseException ex) {
        }
        return ZERO;
    }

    public String formatDouble(Double value) {
        // Null shows as an empty string.
        return value == null ? "" : BaseUIUtil.toDisplayText(formatter.format(value)).toString();
    }

    public Double getIncrement() {
        return increment;
    }

    public void setIncrement(Double increment) {
        this.increment = increment;
    }

    public DecimalFormat getFormat() {
        return formatter;
    }
}
