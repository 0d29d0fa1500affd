/*
 * Text holder for the last price column. On refresh it rewrites the price text and the tick
 * indicator before running the base refresh.
 */
package app.valredex;

import android.view.View;
import android.widget.TextView;

import cylerel.shared.ui.table.CellUtils;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

import orders.OrderRecord2;

/**
 * Last price holder.
 */
public class LastPriceColumnHolder extends OrderFieldBase.TextHolder {

    public final LastPriceColumn column;

    public LastPriceColumnHolder(LastPriceColumn column, View view, int row_type, int tv_id) {
        column.super(view, row_type, tv_id);
        this.column = column;
    }

    @Override
    public void refresh(BaseColumnModel model) {
        TextView view = textView();
        LiveOrderRow row = (LiveOrderRow) model;
        CellUtils.setText(row, view, column.formatValue(row));
        OrderRecord2 rec = row.orderRecord();
        // With no order record, a raw price of 0 is passed to showTick.
        CellUtils.showTick(view, rec != null ? rec.getLastPriceRaw() : 0, LastPriceColumn.getTickOffset());
        // The base refresh runs only after the text and tick are set.
        super.refresh(model);
    }
}
