/*
 * Pairs a condition cell ref id with an optional date and a timezone.
 */
package cylerel.activity.orders.orderconditions

import java.time.LocalDate

class ConditionDateRef(
    val cellRefId: String,
    val date: LocalDate?,
    val timezone: String
)
