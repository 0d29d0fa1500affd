/*
 * Order-entry field for a whole-number quantity: it steps the value by a subclass-supplied size,
 * caps it at a subclass-supplied maximum, and opens a SimpleWheelDialog seeded with a PriceLadder
 * from createWheelState. Values are stored as Integer and shown through BaseUIUtil, and a value
 * equal to Integer.MAX_VALUE is treated as invalid. The dialog's Double result is truncated to an
 * int before applyValue.
 */
package dalvarel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.activity.orders.BaseOrderParamItem;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.ui.component.BaseWheel;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.util.BaseUIUtil;

import java.util.List;

import util.StringUtils;

import utils.FormatUtils;

public abstract class QuantityEditorBase extends BaseOrderParamItem {

    /**
     * updateWheel reads the step and cap from getCurrentValue and getMaxValue rather than from
     * these two defaults.
     */
    public Integer lotSize = 100;

    public Integer maxValue = Integer.MAX_VALUE;

    public final ViewGroup container;

    public QuantityEditorBase(ViewGroup container,
                                 OrderEntryDataHolder dataHolder,
                                 Activity activity,
                                 List fields,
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
    }

    public abstract Integer getCurrentValue();

    public abstract Integer getMaxValue();

    public boolean isValidInteger(Integer value) {
        return isBounded(value);
    }

    public static boolean isBounded(Integer value) {
        // A value equal to Integer.MAX_VALUE fails validation.
        return !StringUtils.isEqualInt(Integer.MAX_VALUE, value);
    }

    @Override
    public String formatValue(Object value) {
        return formatInteger((Integer) value);
    }

    public String formatInteger(Integer value) {
        return value == null ? "" : BaseUIUtil.toDisplayText(value.toString()).toString();
    }

    public static Integer parseInteger(String value) {
        Integer result;
        try {
            // Separators are stripped before parsing, and any NumberFormatException yields 0, so
            // bad input reads as zero rather than null.
            value = StringUtils.emptyIfNull(value);
            result = Integer.parseInt(FormatUtils.stripSeparators(value));
        } catch (NumberFormatException ex) {
            result = 0;
        }
        return result;
    }

    @Override
    public void updateWheel(boolean up) {
        Integer value = (Integer) getValue();
        // An empty field steps from zero.
        int faceValue = value == null ? 0 : value;
        int lotSize = getCurrentValue();
        int cap = getMaxValue();
        // stepDown also gets allowsFraction, which is false here.
        double newQuantity = up ?
                BaseWheel.stepUp(faceValue, lotSize, lotSize) :
                BaseWheel.stepDown(faceValue, lotSize, lotSize, allowsFraction());
        // Results at or above the cap become the cap, and others are rounded to the nearest whole
        // number; with a cap of 500, 600 gives 500 and 300.4 gives 300.
        int size = (int) (newQuantity < cap ? Math.round(newQuantity) : cap);
        applyValue(size);
    }

    public boolean allowsFraction() {
        return false;
    }

    public abstract PriceLadder createWheelState();

    @Override
    public boolean isValueValid(Object object) {
        return isValidInteger((Integer) object);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void showEditor(Activity owner, View anchor) {
        // One dialog at a time: a recorded dialog makes further calls do nothing.
        if (getDialog() != null) {
            return;
        }
        Intent intent = new Intent();
        PriceLadder wheelState = createWheelState();
        intent.putExtra("cylerel.activity.dalvarel.init_info", wheelState);

        PopupWheelDialog dialog = createDialog(owner, intent, new PopupWheelDialog.ValueListener() {
            @Override
            public void onValueSet(DialogInterface dialog, Double newValue) {
                dialog.dismiss();
                // The wheel's Double is truncated by intValue, so 12.9 applies as 12.
                applyValue(newValue.intValue());
            }
        }, container, anchor);

        // Unlike the price editor, the dialog is recorded and shown at once.
        setDialog(dialog);
        dialog.show();
    }

    /**
     * Factory hook so subclasses can supply a different dialog.
     */
    public PopupWheelDialog createDialog(Activity owner, Intent intent, PopupWheelDialog.ValueListener valueListener, ViewGroup container, View anchor) {
        return new SimpleWheelDialog(owner, intent, valueListener, container, anchor);
    }
}
