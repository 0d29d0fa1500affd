/*
 * Gson maps JSON keys c and sc to a condition key and a nullable restriction list.
 */
package cylerel.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class AvailableCondition(
    @SerializedName("c") val conditionKey: String,
    @SerializedName("sc") val secTypeRestrictionList: List<String>?

)
