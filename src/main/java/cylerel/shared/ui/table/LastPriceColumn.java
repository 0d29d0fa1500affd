/*
 * Shows the last price in an END-gravity column, set up in one of two ways. create uses the
 * "q.lst" key and the last_price_width dimension. createRpLast uses the "rp.last" key, its own
 * width, view id and cell layout. getRawText reads getLastPrice from ContractInfo itself, so
 * unlike the other columns no Record cast is needed. The holder keeps its layout; it styles and
 * places the value view, colors it from the record's price color, and then calls the base
 * bindCell.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import control.ContractInfo;

import align.Alignment;

import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;
import model.BaseRecordModel;

import resources.DimenIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class LastPriceColumn extends BaseTableColumn {
    /**
     * Holds the dimension read from last_price_width; create passes it as the column width.
     */
    public static final int headerResId = ResourceStrings.getDimen(DimenIds.last_price_width);

    public LastPriceColumn(int width) {
        this("q.lst", width);
    }

    public LastPriceColumn(String emptyKey, int width) {
        super(emptyKey, width, Gravity.END, ViewIds.last_price, new String[] {ResourceStrings.getString(StringIds.last_price_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new LastPriceColumn(headerResId), Alignment.DEFAULT);
    }

    public static TableColumn createRpLast() {
        // The setters run after construction so the rp_last view id and rp_last_cell layout
        // replace the values the constructor set.
        TableColumn column = new LastPriceColumn("rp.last", ResourceStrings.getDimen(DimenIds.rp_last_width));
        column.setViewId(ViewIds.rp_last);
        column.setLayoutId(LayoutIds.rp_last_cell);
        column.setAlignment(Alignment.DEFAULT);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {FieldIds.LAST_PRICE, FieldIds.LAST_PRICE_COLOR};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        return contractInfo.getLastPrice();
    }

    @Override
    public RowHolder createHolder(View item) {
        final int viewId = getViewId();
        // A view id of zero or less falls back to last_price_value. For example, a column with
        // view id 0 binds to last_price_value, while the createRpLast column binds to rp_last.
        final int resId = viewId <= 0 ? ViewIds.last_price_value : viewId;

        return new PlainTextCell(item, resId, getGravity()) {
            @Override
            public boolean keepsLayout() { return true; }

            @Override
            public void bindCell(BaseColumnModel row, int rowIndex) {
                TextView textView = getValueView();

                // Only row index 4 has its text set here: last_price_row_text for an ungrouped
                // row, an empty string for a grouped one. Other indexes are left to the styling
                // below and to the base bind.
                if (rowIndex == 4) {
                    textView.setText(!row.isGrouped() ? ResourceStrings.getString(StringIds.last_price_row_text) : "");
                }
                CellStyler.applyStyle(RowStyleHelper.getRowStyle(row), textView, formatValue(row));
                CellStyler.applyPosition(textView, rowIndex);
                // Only record-backed rows get a price color; a null record applies 0.
                if (row instanceof BaseRecordModel) {
                    ContractInfo ci = ((BaseRecordModel) row).record();
                    CellStyler.applyValue(textView, ci != null ? ci.getPriceColor() : 0);
                }

                // The base bind runs last, after the text, style, position and color set above.
                super.bindCell(row, rowIndex);
            }

            @Override
            public String formatValue(ContractInfo contractInfo) {
                String s = LastPriceColumn.this.getRawText(contractInfo);
                BaseUIUtil.setDescription(item, s, "LAST_COLUMN");
                return s;
            }
        };
    }
}
