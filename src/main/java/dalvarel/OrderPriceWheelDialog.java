/*
 * Price wheel dialog bound to an order holder. It seeds the wheel with the holder's current price
 * and adds two buttons whose captions are parsed by the holder and sent straight to the listener.
 * The button matching the holder's selected value is highlighted. bindWheel builds an anonymous
 * PriceWheel whose parsing, item sizing and ladder setup all defer to the holder's values. That
 * wheel is created while the super constructor runs, before orderHolder is assigned, so the
 * wheel's callbacks that read the holder only work once construction has finished.
 */
package dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import orderlist.OrderHolder;
import cylerel.shared.ui.component.ItemWheelView;
import cylerel.shared.ui.component.LadderItem;
import cylerel.shared.ui.component.PriceBase;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.ui.component.PriceWheel;
import cylerel.shared.ui.component.WheelView;

import resources.ColorIds2;
import resources.LayoutIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

public class OrderPriceWheelDialog extends ValueWheelDialogBase {

    public final OrderHolder orderHolder;

    /**
     * Set from createWheel of the wheel built in bindWheel; it stays null unless the wheel calls
     * createWheel, which is why the constructor checks it.
     */
    public ItemWheelView editor;

    public OrderPriceWheelDialog(Activity owner, Intent intent, PopupWheelDialog.ValueListener listener,
            ViewGroup container, OrderHolder orderHolder, View anchor) {

        super(owner, intent, listener, container, anchor);

        PriceWheel wheel = (PriceWheel)getWheelPanel();
        wheel.setValue(orderHolder.getCurrentPrice());
        // A null selection becomes an empty string and surrounding spaces are dropped, so it can
        // be compared with the holder's constant values below.
        String selectedValue = StringUtils.emptyIfNull(orderHolder.getSelectedValue()).trim();
        if (editor != null) {
            editor.setSelectedItem(selectedValue);
        }

        this.orderHolder = orderHolder;

        View.OnClickListener orderBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener: the clicked button's own caption is parsed,
                // and whatever the holder returns, null included, goes to the listener without
                // committing the wheel.
                String s = ((TextView) v).getText().toString();
                Double value = getOrderHolder(OrderPriceWheelDialog.this).parseValue(s);
                listener.onValueSet(OrderPriceWheelDialog.this, (value == null ? null : value));
            }
        };
        PriceBase panel = getWheelPanel();
        View firstButton = panel.findView(ViewIds.firstButton);
        firstButton.setOnClickListener(orderBtnClickListener);
        View secondButton = panel.findView(ViewIds.secondButton);
        secondButton.setOnClickListener(orderBtnClickListener);

        if (StringUtils.isEqual(selectedValue, OrderHolder.FIRST_VALUE)) {
            firstButton.setBackgroundDrawable(ResourceStrings.getDrawable(ColorIds2.selectedBackground));
        } else if (StringUtils.isEqual(selectedValue, OrderHolder.SECOND_VALUE)) {
            secondButton.setBackgroundDrawable(ResourceStrings.getDrawable(ColorIds2.selectedBackground));
        }
    }

    public static void setEditor(OrderPriceWheelDialog orderPriceWheelDialog, ItemWheelView itemWheelView) {
        orderPriceWheelDialog.editor = itemWheelView;
    }

    public static OrderHolder getOrderHolder(OrderPriceWheelDialog orderPriceWheelDialog) {
        return orderPriceWheelDialog.orderHolder;
    }

    @Override
    public ViewGroup createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (ViewGroup) inflater.inflate(LayoutIds.priceWheelLayout, null);
    }

    @Override
    public void bindWheel(final ViewGroup container) {
        final PriceWheel wheel = new PriceWheel(container, 1) {

            @Override
            public double parseValue(CharSequence caption, double previous) {
                String text = caption.toString();
                Double value = StringUtils.hasText(text)
                        ? getOrderHolder(OrderPriceWheelDialog.this).parseValue(text)
                        : Double.valueOf(previous);
                return value != null ? value.doubleValue() : Double.MAX_VALUE;
            }

            @Override
            public WheelView createWheel() {
                WheelView wheel = super.createWheel();
                OrderPriceWheelDialog.setEditor(OrderPriceWheelDialog.this, (ItemWheelView) wheel);
                return wheel;
            }

            @Override
            public LadderItem[] buildItems(PriceLadder adapter) {
                final LadderItem orderBtnLadderItem = new LadderItem(adapter) {
                    @Override
                    public int getMaxLength() {
                        // Widens the item so either button caption, trimmed, fits.
                        int max = super.getMaxLength();
                        max = Math.max(max, OrderHolder.SECOND_VALUE.trim().length());
                        max = Math.max(max, OrderHolder.FIRST_VALUE.trim().length());
                        return max;
                    }
                };
                final LadderItem[] items = new LadderItem[]{orderBtnLadderItem};
                addItems(adapter.getDisplayMode(), items);
                return items;
            }

            @Override
            public void setLadder(PriceLadder ladder) {
                // Shows two rows fewer than loadIntent computed and keeps the minimum at one tick;
                // for example a display mode of 21 becomes 19, and with a tick of 0.05 the wheel
                // never goes below 0.05.
                ladder.setDisplayMode(ladder.getDisplayMode() - 2);
                ladder.setMinPrice(ladder.getTickSize());
                super.setLadder(ladder);
            }
        };
        setWheel(wheel);
    }

    @Override
    public int getScreenHeight(Intent intent) {
        // Takes two row heights off the available height before rows are counted: with a 1920 px
        // screen and a 78 px row, 1920 - 156 = 1764, which leaves 1764 / 78 - 1 = 21 rows in
        // loadIntent.
        return super.getScreenHeight(intent) - getContentWidth()*2;
    }

}
