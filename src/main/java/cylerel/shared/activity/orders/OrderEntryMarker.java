package cylerel.shared.activity.orders;

/**
 * The state of an order-rules load for one contract: queued (EmptyOrderHandler), in flight
 * (EmptyOrderMarker), loaded (LoadedOrderRules) or failed (FailedOrderRules).
 */
public interface OrderEntryMarker {
}
