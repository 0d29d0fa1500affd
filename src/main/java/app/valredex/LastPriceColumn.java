/*
 * Numeric order-table column showing the last price, requesting both the last-price and
 * last-timestamp fields. Its holder writes the text plus a tick indicator, placed using an offset
 * read once from dimension resources when the class loads.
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
 * Last price column.
 */
public class LastPriceColumn extends OrderFieldBase {

    public final static int columnWeight = ResourceStrings.getInteger(R.integer.orders_last_column_weight);

    /**
     * Pixel offset for the tick indicator, shared by every holder through getTickOffset.
     */
    public final static int tickOffset = ResourceStrings.getDimensionPixelSize(R.dimen.orders_last_column_tick_offset);

    public static int getTickOffset() {
        return tickOffset;
    }

    public LastPriceColumn() {
        super("o.lst", columnWeight, 5, ResourceStrings.getString(R.string.LAST));
        setStyle(ColumnStyle.NUMBER);
    }

    @Override
    public Integer[] fieldIds() {
        return new Integer[] {
                FieldIds.LAST_PRICE,
                FieldIds.LAST_TIMESTAMP
        };
    }

    @Override
    public String formatValue(LiveOrderRow row) {
        // A row without an order record yields null text instead of throwing.
        return row.orderRecord() != null ? row.orderRecord().getLastPrice() : null;
    }

    @Override
    public RowHolder createHolder(View rowView) {
        int row_type = super.rowType();
        int tv_id = super.textViewId();
        return new LastPriceColumnHolder(this, rowView, row_type, tv_id);
    }

    @Override
    public Object getValue(BaseColumnModel model) {
        return rowValue(model);
    }
}
