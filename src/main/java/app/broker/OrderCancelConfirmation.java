package app.broker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;

import control.OrderSide;

import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.ChartView;

import orders.OrderRecord2;

import strings.ResourceStrings;

/**
 * Adds no methods of its own; it is an IntentFactory under its own type. Its static show() is the
 * chart's order-line touch: a touch released on a trader line that carries a working order asks
 * whether to change that order at the line's price, and a yes goes to the callback.
 */
public interface OrderCancelConfirmation extends IntentFactory {

    /** Where a confirmed order-line touch goes. */
    interface Callback {
        void onLineOrder(Double requestPrice, OrderRecord2 record, Long orderId, OrderSide side);

        Context context();
    }

    static void show(Callback callback, ChartTraderLine line, MotionEvent event, ChartView chart) {
        if (line == null || line.getOrder() == null || event == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        Context context = callback.context();
        if (context == null) {
            return;
        }
        OrderRecord2 order = new OrderRecord2(line.getOrder());
        Double price = line.getPrice();
        OrderSide side = line.getSide();
        new AlertDialog.Builder(context)
                .setTitle(ResourceStrings.getString(R.string.MODIFY_INTENT))
                .setMessage((side != null ? side + " " : "") + price)
                .setPositiveButton(ResourceStrings.getString(R.string.OK), (d, w) -> callback.onLineOrder(price, order, order.orderId(), side))
                .setNegativeButton(ResourceStrings.getString(R.string.CANCEL), null)
                .show();
    }
}
