/*
 * Text holder for the fill price column. After the standard bind it writes the column's formatted
 * average price into the cell through CellUtils.
 */
package app.valredex;

import android.view.View;

import cylerel.shared.ui.table.CellUtils;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

/**
 * Fill price holder
 */
public class FillPriceColumnHolder extends OrderFieldBase.TextHolder {

    public final FillPriceColumn column;

    public FillPriceColumnHolder(FillPriceColumn column, View view, int row_type, int tv_id) {
        column.super(view, row_type, tv_id);
        this.column = column;
    }

    @Override
    public void bind(int rowIndex, BaseColumnModel model) {
        super.bind(rowIndex, model);
        // The model is cast to LiveOrderRow, so binding any other model type throws.
        LiveOrderRow row = (LiveOrderRow) model;
        CellUtils.setText(row, textView(), column.formatValue(row));
    }
}
