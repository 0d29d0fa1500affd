package cylerel.shared.activity.orders.oe2

/**
 * The trading session an order may fill in: regular hours only, regular plus extended hours
 * (outside RTH), or the overnight session.
 */
enum class MarketHours {
    REGULAR,
    EXTENDED,
    OVERNIGHT
}
