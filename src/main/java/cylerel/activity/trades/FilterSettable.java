/*
 * Lets a component switch one trade filter on or off, returning a boolean.
 */
package cylerel.activity.trades;

import app.orders.TradeFilter;

public interface FilterSettable {
    boolean setFilter(TradeFilter filter, boolean value);
}
