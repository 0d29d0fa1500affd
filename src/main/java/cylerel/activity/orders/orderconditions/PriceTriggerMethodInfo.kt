/*
 * Holds a cell's available price trigger method ids and an optional default.
 */
package cylerel.activity.orders.orderconditions

class PriceTriggerMethodInfo(
    val cellRefId: String,
    val defaultMethodId: String?,
    val availablePriceTriggerMethodIds: List<String>
)
