package utils

import android.os.Parcel
import android.os.Parcelable

/**
 * What a [DatePickerDialogFragment] opens with and hands back (with the picked date): the cell the
 * date is for, the date (month 1-12) and the earliest selectable time, epoch milliseconds.
 */
data class DatePickerDialogParams(
    val cellRefId: String,
    val year: Int,
    val month: Int,
    val dayOfMonth: Int,
    val defaultTimeInEpochMillis: Long
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cellRefId)
        dest.writeInt(year)
        dest.writeInt(month)
        dest.writeInt(dayOfMonth)
        dest.writeLong(defaultTimeInEpochMillis)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DatePickerDialogParams> {
            override fun createFromParcel(source: Parcel) = DatePickerDialogParams(
                source.readString() ?: "", source.readInt(), source.readInt(), source.readInt(), source.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<DatePickerDialogParams>(size)
        }
    }
}
