package cylerel.shared.activity.orders;

import java.util.List;

import orders.OrderSpec;
import orders.OrderTypeToken;

import utils.LogUtils;

public class OrderTypeFilter extends TimeInForceFilter {
    /**
     * Creates Filter which checks whether passed OrderSpec can be used with currently selected order type
     *
     * @param pushingHolder holder to get details
     */
    public OrderTypeFilter(BaseOrderEntryDataHolder pushingHolder) {
        super(pushingHolder);
    }

    @Override
    public boolean isCompatible(OrderSpec orderSpec) {
        // A spec rejected by the time-in-force check fails here whatever the order type is.
        if (!super.isCompatible(orderSpec)) {
            return false;
        }
        OrderTypeToken orderType = getHolder().getOrderTypeOrDefault();
        final List<OrderTypeToken> orderTypes = orderSpec != null ? orderSpec.getOrderTypes() : null;
        // A null spec, or one with no order types, accepts any order type.
        return LogUtils.isEmpty(orderTypes) || RegularTifDropDown.isTokenAllowed(orderTypes, orderType);
    }

    @Override
    public boolean accept(Object obj) {
        // Anything that is not an OrderSpec throws ClassCastException.
        return isCompatible((OrderSpec)obj);
    }
}
