/*
 * Text column in the order table that shows Buy or Sell for each live order row. It requests no
 * field ids and reads the side from the row itself. Its holder also colors the text with the row's
 * own color.
 */
package app.valredex;

import android.view.View;

import control.OrderSide;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

import strings.ResourceStrings;

import style.ColumnStyle;

/**
 * Action column (Buy/Sell)
 */
public class ActionColumn extends OrderFieldBase {
    public final static int columnWeight = ResourceStrings.getInteger(R.integer.orders_action_column_weight);

    public ActionColumn() {
        super("o.ac", columnWeight, 5, ResourceStrings.getString(R.string.ACTION));
        setStyle(ColumnStyle.TEXT);
    }

    @Override
    public Integer[] fieldIds() {
        // An empty array, so this column adds no field ids to the order request.
        return new Integer[0];
    }

    @Override
    public String formatValue(LiveOrderRow r) {
        Character side = r.getSide();
        // A row with no side shows an empty cell. Any other side code that OrderSide does not
        // report as buy is shown as Sell.
        if (side == null) {
            return "";
        } else {
            OrderSide orderSide = OrderSide.fromCode(side.charValue());
            return ResourceStrings.getString(orderSide.isBuy() ? R.string.BUY : R.string.SELL);
        }
    }

    @Override
    public RowHolder createHolder(View rowView) {
        int row_type = super.rowType();
        int tv_id = super.textViewId();
        // rowView is passed twice: once as the cell view and once as the parent whose context
        // supplies the text color.
        return new ActionColumnHolder(this, rowView, row_type, tv_id, rowView);
    }
}
