/*
 * Defines a trade-table column that shows each trade's average price as text taken straight from
 * the trade, with a full and a short resource title.
 */
package cylerel.activity.trades;

import cylerel.app.R;

import strings.ResourceStrings;

public class AvgPriceColumn extends TradeTableColumn {
    /**
     * Read from resources once, when the class loads, and shared by every instance.
     */
    public static final int weight = ResourceStrings.getInteger(R.integer.trade_avg_price_column_weight);

    public AvgPriceColumn() {
        super("t.ap", weight, 5,
                ResourceStrings.getString(R.string.AVG_PRICE));
    }

    @Override
    public String shortTitle() {
        return ResourceStrings.getString(R.string.AVG_PX);
    }

    @Override
    public String extractText(TradesTableRow row) {
        return row.getTrade().getAvgPrice();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{6};
    }
}
