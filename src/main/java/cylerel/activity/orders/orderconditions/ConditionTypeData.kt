/*
 * Carries an item id, a condition type key and an untyped condition list.
 */
package cylerel.activity.orders.orderconditions

class ConditionTypeData(
    val itemId: String,
    val conditionTypeKey: String,
    val conditions: List<*>?
)
