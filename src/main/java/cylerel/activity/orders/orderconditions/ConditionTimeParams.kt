/*
 * Holds a condition cell's reference id, an optional time and a timezone string.
 */
package cylerel.activity.orders.orderconditions

import java.time.LocalTime

class ConditionTimeParams (
    val cellRefId: String,
    val time: LocalTime?,
    val timezone: String,
)
