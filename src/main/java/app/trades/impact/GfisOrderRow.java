package app.trades.impact;

import cylerel.activity.trades.TradesTableRow;

/**
 * An always-highlighted special row. Its view type 2 must match the value ImpactOrdersAdapter
 * returns for it.
 */
public final class GfisOrderRow extends TradesTableRow.SpecialRow {

    @Override
    public boolean isHighlighted() {
        return true;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
