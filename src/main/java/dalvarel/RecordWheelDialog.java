/*
 * Wheel dialog for picking a price as a multiple of a base price. buildInitIntent turns the
 * current and maximum prices into ratios of the base, and the listener turns the chosen ratio back
 * into a price through calculateValue and applies it to the order parameter. The content is an
 * OrderPriceWheelController built from the rules, record and order settings. Because the super
 * constructors run before this class's fields are set, the constructor binds the wheel and loads
 * the intent a second time, then shows the dialog 110 ms later on the activity's decor view.
 */
package dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import control.OrderPriceUtils;
import control.PriceRules;
import control.Record;

import cylerel.shared.activity.orders.BaseOrderParamItem;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.ui.component.OrderPriceWheelController;
import cylerel.shared.ui.component.PriceBase;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.util.Refreshable;

import resources.DimenResIds;
import resources.LayoutIds;

import strings.ResourceStrings;

public class RecordWheelDialog extends SimpleWheelDialog implements Refreshable {

    public final Record record;
    public final OrderEntryDataHolder orderSettings;
    public final BaseOrderParamItem orderEntry;
    public final PriceRules calculator;
    public final OrderPriceUtils baseValue;
    public final boolean quickMode;
    public boolean autoFocus;
    public final boolean allowEdit;

    public RecordWheelDialog(final Activity owner, final PriceRules calculator, OrderPriceUtils current, final OrderPriceUtils base,
                             OrderPriceUtils maxBound, final BaseOrderParamItem orderParam, Record record, ViewGroup container, View anchor, boolean quickMode, final OrderEntryDataHolder orderSettings, final boolean allowEdit) {
        super(owner,
                buildInitIntent(current, base, maxBound),
                new ValueListener() {
                    @Override
                    public void onValueSet(DialogInterface dialog, Double wheelValue) {
                        dialog.dismiss();
                        // The base price is read when the user picks a value, not when the dialog
                        // is built.
                        orderParam.applyValue(computeValue(wheelValue, base.getPrice(), calculator));
                    }
                },
                container,
                anchor);

        this.record = record;
        this.orderSettings = orderSettings;
        this.orderEntry    = orderParam;
        this.calculator    = calculator;
        this.baseValue     = base;
        this.quickMode     = quickMode;
        this.allowEdit     = allowEdit;
        // Either quick mode or an updatable parameter turns this on, which adds extra spacing in
        // getButtonsPadding.
        autoFocus = quickMode || orderParam.isUpdatable();

        // During the super constructors calculator was still null, so bindWheel created no wheel
        // and loadIntent returned early; both run again now that the fields are set.
        setupContentView();
        loadIntent(getIntent());
        owner.getWindow().getDecorView().postDelayed(() -> showDialog(), 110);
    }

    public static Double computeValue(Double wheelValue, Double baseValue, PriceRules calculator) {
        return calculateValue(wheelValue, baseValue, calculator);
    }

    // wheel values are expressed relative to the base price
    public static Intent buildInitIntent(OrderPriceUtils current, OrderPriceUtils base,
                                          OrderPriceUtils maxBound) {

        double currentValue = current.getPrice();
        double baseValue = base.getPrice();
        // An unbounded current price maps to the Double.MAX_VALUE marker, otherwise the start is
        // current over base: with current 105 and base 100 the wheel starts at 1.05, and a max
        // bound of 120 caps it at 1.2.
        double initialValue = PriceRules.isUnbounded(currentValue)? Double.MAX_VALUE : currentValue/baseValue;
        PriceLadder state = new PriceLadder(initialValue, 1);
        if (maxBound != null) {
            double maxValue = maxBound.getPrice();
            state.setMaxPrice(maxValue / baseValue);
        }
        Intent intent = new Intent();
        intent.putExtra("cylerel.activity.dalvarel.init_info", state);
        return intent;
    }

    private void showDialog() {
        show();
    }

    public static Double calculateValue(Double wheelValue, Double baseValue, PriceRules calculator) {
        Double price = null;
        // Double.MIN_VALUE returns MIN_PRICE straight away without the rules, while
        // Double.MAX_VALUE maps to MAX_PRICE and then goes through the rules like any other price.
        if (wheelValue.doubleValue() == Double.MIN_VALUE) {
            return PriceRules.MIN_PRICE;
        } else if (wheelValue.doubleValue() == Double.MAX_VALUE) {
            price = PriceRules.MAX_PRICE;
        } else {
            // A ratio of 1.05 on a base of 100 gives 105, which the rules then turn into the final
            // price.
            price = baseValue.doubleValue() * wheelValue.doubleValue();
        }

        OrderPriceUtils orderPriceUtils = calculator != null?
                calculator.helperFor(price) :
                    null;

        // No rules, or no helper for the price, gives null.
        return orderPriceUtils != null? orderPriceUtils.getPrice() : null;
    }

    public final int getButtonsPadding() {
        // Three button paddings, plus the extra spacing when autoFocus is on.
        return ResourceStrings.getDimensionPx(DimenResIds.buttonsPadding) * 3 +
            (autoFocus ? ResourceStrings.getDimensionPx(DimenResIds.extraSpacing) : 0);
    }

    public OrderPriceWheelController createPanel(ViewGroup container, double price, PriceRules calculator, Record record, boolean quickMode, OrderEntryDataHolder orderSettings, BaseOrderParamItem orderParam, boolean allowEdit) {
        return new OrderPriceWheelController(container, price, calculator, record, quickMode, orderSettings, orderParam, allowEdit);
    }

    /**
     * Pass refresh from the dialog to the wheel
     */
    @Override
    public void refresh() {
        PriceBase wheel = getWheelPanel();
        if (wheel != null && wheel instanceof Refreshable) {
            ((Refreshable) wheel).refresh() ;
        }
    }

    @Override
    public ViewGroup createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (ViewGroup) inflater.inflate(LayoutIds.recordWheelLayout, null);
    }

    @Override
    public void bindWheel(ViewGroup container) {
        PriceRules calculator = this.calculator;
        // Without rules no wheel is set, and loadIntent then does nothing.
        if (calculator != null) {
            setWheel(createPanel(container, baseValue.getPrice(), calculator, record, quickMode, orderSettings, orderEntry, allowEdit));
        }
    }

    @Override
    public int getExtraPadding() {
        return DimenResIds.extraPadding;
    }

    @Override
    public int getScreenHeight(Intent intent) {
        int defaultMax = super.getScreenHeight(intent);
        // loadIntent asks for the height only after checking that a wheel is set, and here that
        // wheel is the controller from bindWheel; button padding is taken off only when the
        // controller has a record.
        boolean hasButtons = ((OrderPriceWheelController) getWheelPanel()).hasRecord();
        if (!hasButtons) {
            return defaultMax;
        }
        return defaultMax - getButtonsPadding();
    }
}
