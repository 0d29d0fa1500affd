package cylerel.activity.orders.orderconditions

import android.os.Parcel
import android.os.Parcelable

/**
 * What the order conditions editor opens with (OrderConditionsController builds it, the editor
 * screen reads it from its arguments): the order's conditions and the conditions the rules allow
 * (JSON), whether conditional cancel and outside-hours trading are allowed (with the disclaimer
 * value shown otherwise), the order's action flag, modify mode, the account, the contract and the
 * exchanges/order types that allow conditional cancel.
 */
data class ConditionsEditorRequest(
    val conditionsJson: String?,
    val availableConditionsJson: String?,
    val isConditionalCancelAllowed: Boolean,
    val isExtHoursAllowed: Boolean,
    val extHoursDisclaimerValue: String,
    val orderActionFlag: Boolean,
    val isModify: Boolean,
    val account: String,
    val conid: String,
    val cancelAllowedExchanges: List<String?>
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(conditionsJson)
        dest.writeString(availableConditionsJson)
        dest.writeInt(if (isConditionalCancelAllowed) 1 else 0)
        dest.writeInt(if (isExtHoursAllowed) 1 else 0)
        dest.writeString(extHoursDisclaimerValue)
        dest.writeInt(if (orderActionFlag) 1 else 0)
        dest.writeInt(if (isModify) 1 else 0)
        dest.writeString(account)
        dest.writeString(conid)
        dest.writeStringList(cancelAllowedExchanges)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConditionsEditorRequest> {
            override fun createFromParcel(source: Parcel): ConditionsEditorRequest {
                val conditionsJson = source.readString()
                val availableConditionsJson = source.readString()
                val condCancel = source.readInt() == 1
                val extHours = source.readInt() == 1
                val disclaimer = source.readString() ?: ""
                val action = source.readInt() == 1
                val modify = source.readInt() == 1
                val account = source.readString() ?: ""
                val conid = source.readString() ?: ""
                val exchanges = ArrayList<String?>()
                source.readStringList(exchanges)
                return ConditionsEditorRequest(conditionsJson, availableConditionsJson, condCancel, extHours,
                    disclaimer, action, modify, account, conid, exchanges)
            }

            override fun newArray(size: Int) = arrayOfNulls<ConditionsEditorRequest>(size)
        }
    }
}
