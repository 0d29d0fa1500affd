/*
 * Maps one condition from JSON via Gson, where the keys c, logic_op and param fill its fields.
 */
package cylerel.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderCondition(
    @SerializedName("c")
    val conditionType: String,

    @SerializedName("logic_op")
    val logicalOperator: String?,

    @SerializedName("param")
    val param: ConditionParam
) {
    /**
     * This empty companion lets companion extension functions be declared for OrderCondition.
     */
    companion object
}
