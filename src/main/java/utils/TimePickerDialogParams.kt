/*
 * Carries a cell reference, an hour and a minute into a TimePickerDialogFragment and back, packed
 * into a Parcel by hand in field order.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

/** What a [TimePickerDialogFragment] opens with and hands back (with the picked time). */
data class TimePickerDialogParams(
    val cellRefId: String,
    val hour: Int,
    val minute: Int
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cellRefId)
        dest.writeInt(hour)
        dest.writeInt(minute)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimePickerDialogParams> {
            // Reads back in the order writeToParcel wrote: string, hour, then minute. A null
            // string comes back as empty.
            override fun createFromParcel(source: Parcel) =
                TimePickerDialogParams(source.readString() ?: "", source.readInt(), source.readInt())

            override fun newArray(size: Int) = arrayOfNulls<TimePickerDialogParams>(size)
        }
    }
}
