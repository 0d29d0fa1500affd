package cylerel.shared.activity.orders;

/**
 * Marker type with no state or behavior of its own.
 */
public final class EmptyOrderMarker implements OrderEntryMarker {}
