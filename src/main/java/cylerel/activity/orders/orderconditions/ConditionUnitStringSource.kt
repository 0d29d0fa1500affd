package cylerel.activity.orders.orderconditions

/**
 * Where a condition cell's unit text comes from (OrderConditionType.getConditionUnitStringSource):
 * the type's own unit string, the currency of the cell's contract record, or the market data the
 * cell holds (e.g. the account's base currency for the daily P&L).
 */
enum class ConditionUnitStringSource {
    NORMAL,
    RECORD_CURRENCY,
    MARKET_DATA
}
