package cylerel.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * The condition types the order rules allow for a contract (the rules JSON), each a key of
 * [OrderConditionType] with its security type restrictions.
 */
data class AvailableConditionList(
    @SerializedName("conditions")
    val conditions: List<AvailableCondition>
)
