/*
 * Carries an order's Gson-mapped condition set: whether to cancel the order, whether trading
 * outside trading hours is allowed, and the ordered list of conditions. Equality covers all three.
 */
package cylerel.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

class OrderConditionDetails(
    @SerializedName("cancel_order")
    val isCancelOrder: Boolean,

    @SerializedName("allow_orth")
    val allowOutsideTradingHours: Boolean,

    @SerializedName("list")
    val conditionList: List<OrderCondition>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderConditionDetails) return false

        if (isCancelOrder != other.isCancelOrder) return false
        if (allowOutsideTradingHours != other.allowOutsideTradingHours) return false
        // List equality is element-wise and depends on order, using the data-class equals of
        // OrderCondition.
        if (conditionList != other.conditionList) return false

        return true
    }

    /**
     * Example: isCancelOrder true, allowOutsideTradingHours false and an empty list give 1, then
     * 31, then 31*31+1 = 962, since an empty List hashes to 1.
     */
    override fun hashCode(): Int {
        var result = if (isCancelOrder) 1 else 0
        result = 31 * result + (if (allowOutsideTradingHours) 1 else 0)
        result = 31 * result + conditionList.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrderConditionDetails(isCancelOrder=$isCancelOrder, allowOutsideTradingHours=$allowOutsideTradingHours, conditionList=$conditionList)"
    }

}
