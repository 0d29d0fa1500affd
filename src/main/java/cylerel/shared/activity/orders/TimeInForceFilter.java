/*
 * Decides which time-in-force options an order may switch to. An order that has not been submitted
 * accepts every option. A submitted order needs a current time-in-force code, and without one
 * every option is rejected. When the current and candidate values are both in the basic set the
 * option is accepted. Otherwise StringUtils decides whether the two are compatible.
 */
package cylerel.shared.activity.orders;

import java.util.Arrays;
import java.util.List;

import orders.OrderSpec;
import orders.OrderView;
import orders.TimeInForce;

import util.StringUtils;

import utils.OrderPredicate;

public class TimeInForceFilter implements OrderPredicate {
    public final BaseOrderEntryDataHolder holder;

    public TimeInForceFilter(BaseOrderEntryDataHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean accept(Object v) {
        // A candidate that is not an OrderSpec throws ClassCastException.
        return isCompatible((OrderSpec)v);
    }

    public boolean isCompatible(OrderSpec orderSpec) {
        if (!holder.isSubmitted()) {
            return true;
        }
        // a submitted order only accepts a time in force compatible with its current one
        OrderView order = holder.getOrder();
        // A missing order or code becomes an empty string, which is rejected next.
        String tifValue = order != null && order.getTifCode() != null ? order.getTifCode().toString() : "";
        if (StringUtils.isBlank(tifValue)) {
            return false;
        }

        TimeInForce currentValue = TimeInForce.lookup(tifValue, true);
        List<TimeInForce> basicTifs = Arrays.asList(TimeInForce.BASIC);
        TimeInForce optionKey = orderSpec.getExchangeKey();
        // Basic values may replace one another freely.
        if (basicTifs.contains(currentValue) && basicTifs.contains(optionKey)) {
            return true;
        }
        // Any pair outside the basic set is settled by the compatibility check.
        return StringUtils.areCompatible(currentValue, optionKey);
    }

    public BaseOrderEntryDataHolder getHolder() {
        return this.holder;
    }
}
