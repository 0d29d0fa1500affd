package cylerel.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * The order's conditions as the conditions editor hands them back and the order carries them
 * (JSON): one [OrderConditionDetails] (cancel or submit, outside-RTH flag, the condition list).
 */
data class ConditionsPayload(
    @SerializedName("details")
    val orderConditionDetails: OrderConditionDetails
) {
    /** The details (the order rows' name). */
    val details: OrderConditionDetails
        get() = orderConditionDetails

    /** The details (the exit strategy's name). */
    val root: OrderConditionDetails
        get() = orderConditionDetails

    companion object {
        /** No conditions: submit (not cancel), inside regular trading hours only. */
        fun empty(): ConditionsPayload = ConditionsPayload(OrderConditionDetails(false, false, emptyList()))
    }
}
