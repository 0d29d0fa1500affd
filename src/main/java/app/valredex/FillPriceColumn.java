/*
 * Numeric order-table column showing an order's average fill price. It requests the AVG_PRICE
 * field and uses FillPriceColumnHolder to write the formatted text into the cell. getValue returns
 * rowValue(model) instead of the inherited value.
 */
package app.valredex;

import android.view.View;

import fields.FieldIds;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

import strings.ResourceStrings;

import style.ColumnStyle;

/**
 * Fill price column.
 */
public class FillPriceColumn extends OrderFieldBase {
    public final static int columnWeight = ResourceStrings.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn() {
        super("o.fp", columnWeight, 5, ResourceStrings.getString(R.string.PRICE));
        setStyle(ColumnStyle.NUMBER);
    }

    @Override
    public Integer[] fieldIds() {
        return new Integer[] {
                FieldIds.AVG_PRICE
        };
    }

    @Override
    public String formatValue(LiveOrderRow row) {
        // Reads the order record without a null check, so the row must have one.
        return row.orderRecord().getAvgPrice();
    }

    @Override
    public RowHolder createHolder(View rowView) {
        int row_type = super.rowType();
        int tv_id = super.textViewId();
        return new FillPriceColumnHolder(this, rowView, row_type, tv_id);
    }

    @Override
    public Object getValue(BaseColumnModel model) {
        return rowValue(model);
    }
}
