package orderlist;

import cylerel.app.R;

import strings.ResourceStrings;

/**
 * Layout helpers of the live order rows.
 */
public final class OrderRowUtils {

    private OrderRowUtils() {
    }

    /** The width, in pixels, of the gap that indents a child order row by that many levels. */
    public static int indentWidth(int levels) {
        return levels * ResourceStrings.context().getResources().getDimensionPixelSize(R.dimen.portfolio_orders_child_order_gap);
    }
}
