/*
 * Defines a trade-table column that shows each trade's commission, turning the trade's Double into
 * text, with a full and a short resource title.
 */
package cylerel.activity.trades;

import cylerel.app.R;

import strings.ResourceStrings;

public class CommissionColumn extends TradeTableColumn {
    public static final int weight = ResourceStrings.getInteger(R.integer.trade_comission_column_weight);

    public CommissionColumn() {
        super("t.co", weight, 5,
                ResourceStrings.getString(R.string.COMMISSION));
    }

    @Override
    public String shortTitle() {
        return ResourceStrings.getString(R.string.COMM);
    }

    @Override
    public String extractText(TradesTableRow row) {
        Double commission = row.getTrade().getCommission();
        // A missing commission gives null rather than the text "null"; a value prints via
        // Double.toString, so 1.5 shows as "1.5".
        return commission == null ? null : commission.toString();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{11};
    }
}
