/*
 * Bundles optional market data for a condition cell. Every field defaults to null, and the
 * managers set single fields through copy, which leaves the rest unchanged.
 */
package cylerel.activity.orders.orderconditions

data class OrderConditionMarketDataParam (
    var id: String? = null,
    var dailyPnl: String? = null,
    var dailyPnlPercent: String? = null,
    var marginCushion: String? = null,
    var feeRate: String? = null,
    var marketDataUnitString: String? = null,
    var conditionPriceRuleResult: OrderRulesMarketDataManager.ConditionPriceRuleResult? = null,
    var availablePriceTriggerMethodIds: List<String>? = null
)
