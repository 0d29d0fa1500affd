/*
 * Wraps a contract's loaded order rules response; it is the OrderEntryMarker counterpart of
 * FailedOrderRules, used when the rules did load.
 */
package cylerel.shared.activity.orders;

import orders.OrderRulesResponse;

/** The order rules of a contract, loaded. */
public final class LoadedOrderRules implements OrderEntryMarker {
    private final OrderRulesResponse m_response;

    /**
     * Stores the response as given, with no null check.
     */
    public LoadedOrderRules(OrderRulesResponse response) {
        m_response = response;
    }

    public OrderRulesResponse getResponse() {
        return m_response;
    }
}
