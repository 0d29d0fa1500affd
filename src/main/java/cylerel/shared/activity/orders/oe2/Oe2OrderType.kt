package cylerel.shared.activity.orders.oe2

/**
 * The order types the order ticket's editor offers (the impact ticket decorates its type field by
 * them).
 */
enum class Oe2OrderType {
    MARKET,
    STOP,
    LIMIT
}
