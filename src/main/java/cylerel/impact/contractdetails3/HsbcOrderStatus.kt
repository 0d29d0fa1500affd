/*
 * Maps broker order status strings to display states, each pairing a drawable with a title. The
 * titles are resolved once, when the enum class is first initialised.
 */
package cylerel.impact.contractdetails3

import androidx.annotation.DrawableRes
import cylerel.app.R
import strings.ResourceStrings

enum class HsbcOrderStatus(@DrawableRes val iconResId: Int, val title: String) {
    SUBMITTED(R.drawable.ic_status_submitted, ResourceStrings.getString(R.string.STATUS_SUBMITTED)),
    EXECUTED(R.drawable.ic_status_executed, ResourceStrings.getString(R.string.STATUS_EXECUTED)),
    PENDING(R.drawable.ic_status_pending, ResourceStrings.getString(R.string.STATUS_PENDING)),
    CANCELLED(R.drawable.ic_status_cancelled, ResourceStrings.getString(R.string.STATUS_CANCELLED)),
    UNKNOWN(R.drawable.ic_status_unknown, ResourceStrings.getString(R.string.UNKNOWN));

    companion object {
        /**
         * Matching is exact and case-sensitive. PendingSubmit and PendingCancel both give PENDING,
         * Submitted and PreSubmitted give SUBMITTED, and Filled gives EXECUTED. Null or any other
         * text, such as "filled", gives UNKNOWN.
         */
        fun fromBrokerStatus(brokerOrderStatus: String?): HsbcOrderStatus {
            return when (brokerOrderStatus) {
                "PendingSubmit" -> PENDING
                "PendingCancel" -> PENDING
                "Cancelled" -> CANCELLED
                "Submitted" -> SUBMITTED
                "Filled" -> EXECUTED
                "PreSubmitted" -> SUBMITTED
                else -> UNKNOWN
            }
        }
    }
}
