/*
 * Decides whether a market-hours option can be offered, based on the order-entry data holder. As a
 * predicate it casts each candidate to MarketHours. Extended hours depend on the current order
 * type's flag, overnight needs rules support plus the holder's switch, and every other value
 * passes.
 */
package cylerel.shared.activity.orders;

import cylerel.shared.activity.orders.oe2.MarketHours;

import orders.OrderRulesResponse;
import orders.OrderTypeWithFlags;

import utils.OrderPredicate;

public class MarketHoursFilter implements OrderPredicate {
    public final BaseOrderEntryDataHolder holder;

    public MarketHoursFilter(BaseOrderEntryDataHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean accept(Object o) {
        // A candidate that is not a MarketHours throws ClassCastException.
        return isAvailable((MarketHours)o);
    }

    public boolean isAvailable(MarketHours marketHours) {
        if (marketHours == MarketHours.EXTENDED) {
            OrderTypeWithFlags orderTypeState = getHolder().getOrderTypeState();
            // Extended hours stay available while no order type state is known yet.
            return orderTypeState == null || orderTypeState.hasOrderFlag();
        } else if (marketHours == MarketHours.OVERNIGHT) {
            OrderRulesResponse rules = holder.getRulesResponse();
            // Overnight is offered only when rules have arrived, they support overnight, and the
            // holder allows the overnight switch.
            return rules != null && rules.supportsOvernight() && holder.allowOvernightTradingSwitch();
        } else {
            // Regular hours and null both reach this branch and are accepted.
            return true;
        }
    }

    public BaseOrderEntryDataHolder getHolder() {
        return this.holder;
    }
}
