/*
 * Dimension ids that the Int.resourcesDimension extension turns into whole pixels, through
 * getDimensionPixelSize on the application's resources, so values follow screen density.
 */
package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the dimension of that name.
 */
public abstract class DimenIds {
    public static final int dividend_amount_width = R.dimen.dividend_amount_width;
    public static final int dividend_date_width = R.dimen.dividend_date_width;
    public static final int last_price_width = R.dimen.last_price_width;
    public static final int rawPositionWidth = R.dimen.rawPositionWidth;
    public static final int rawPriceWidth = R.dimen.rawPriceWidth;
    public static final int rp_last_width = R.dimen.rp_last_width;
    public static final int time_value_pct_width = R.dimen.time_value_pct_width;
    /**
     * This is a separate resource from unrealized_pnl_perc_width below.
     */
    public static final int unrealized_pnl_perc_alt_width = R.dimen.unrealized_pnl_perc_alt_width;
    public static final int unrealized_pnl_perc_width = R.dimen.unrealized_pnl_perc_width;
}
