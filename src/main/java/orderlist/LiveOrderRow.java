package orderlist;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.orders.OrderRow;
import control.OrderSide;
import cylerel.app.R;
import orders.OrderRecord2;

/**
 * A row of the live orders list: one order, or (in subclasses) a row of the list that stands for no
 * order, such as a group header or a separator.
 */
public class LiveOrderRow extends OrderRow {

    public LiveOrderRow(OrderRecord2 order, OrderRow parent) {
        super(order, parent);
    }

    /** A row without an order. */
    protected LiveOrderRow() {
        super(null, null);
    }

    public OrderRecord2 orderRecord() {
        return getOrder();
    }

    public OrderRecord2 getOrderRecord() {
        return getOrder();
    }

    /** The one-cancels-all group the order belongs to; null when none. */
    public String getOcoGroupName() {
        OrderRecord2 order = getOrder();
        return order != null ? order.getOcoGroupName() : null;
    }

    /** The "see all orders" row of a contract's orders section (its subclass says true). */
    public boolean isSeeAllRow() {
        return false;
    }

    /** A header row groups the rows below it and opens nothing when tapped. */
    public boolean isHeader() {
        return false;
    }

    public String companyName() {
        OrderRecord2 order = getOrder();
        return order != null ? order.getCompany() : null;
    }

    /** The secondary label the server gives the order's contract, shown instead of its details. */
    public String getAdditionalInfo() {
        OrderRecord2 order = getOrder();
        return order != null ? order.getSecondaryLabel() : null;
    }

    /** How far a child order row is indented under its parent: its level in the order tree. */
    public int getLeftOffset() {
        return getLevel();
    }

    public Character getSide() {
        OrderRecord2 order = getOrder();
        return order != null ? order.getSide() : null;
    }

    /** The side's color: bid color for a buy, ask color for a sell, plain text color without a side. */
    public int getTextColor(Context context) {
        Character side = getSide();
        if (side == null) {
            return ContextCompat.getColor(context, android.R.color.primary_text_light);
        }
        return ContextCompat.getColor(context, OrderSide.fromCode(side.charValue()).isBuy() ? R.color.bidColor : R.color.askColor);
    }

    /** The order's side code ('B', 'S', ...); null when not sent. */
    public Character sideCode() {
        return getSide();
    }

    /** The order's status ("Submitted", "Filled", ...); null without an order. */
    public String orderStatus() {
        return getStatus();
    }

    /** A highlighted row (kept out of sorting, see OrderSortModel) is also shown whatever the search text. */
    public boolean isAlwaysShown() {
        return isHighlighted();
    }
}
