/*
 * Defines the trade-table time column, which sorts in the default mode, uses its own header and
 * cell layouts, and shows the row's formatted trade time.
 */
package cylerel.activity.trades;

import cylerel.app.R;

import sorting.SortMode;

import strings.ResourceStrings;

public class TimeColumn extends TradeTableColumn {
    public static final int weight = ResourceStrings.getInteger(R.integer.trade_time_column_weight);

    public TimeColumn() {
        super("t.tm", weight, 3, ResourceStrings.getString(R.string.TIME));
        setSortMode(SortMode.DEFAULT);
        setHeaderLayout(R.layout.table_header_cell);
        setCellLayout(R.layout.time_cell_trades);
    }

    @Override
    public String extractText(TradesTableRow row) {
        // The text comes from the row's formatting with its shared calendar, not from the raw
        // trade value.
        return row.getTimeText();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{4};
    }
}
