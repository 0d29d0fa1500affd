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

    public int getViewType() {
        return 2;
    }

    /** Sorts after the no-data row and before the notification row. */
    @Override
    public int getRank() {
        return 2;
    }
}
