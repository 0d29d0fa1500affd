package cylerel.activity.orders.orderconditions

/**
 * What the conditions editor waits for before it builds its rows: the contract's time zone id
 * (TimeZoneResolver; the device's zone when the contract's does not arrive in time).
 */
data class OrderConditionsAsyncParams(val timeZone: String) {
    val timeZoneId: String get() = timeZone
}
