package cylerel.shared.activity.orders;

/** The order rules of a contract could not be loaded. */
public final class FailedOrderRules implements OrderEntryMarker {
}
