package fc

import android.os.Parcel
import android.os.Parcelable

/**
 * What a suppressible ("don't show again") dialog shows: its id (also the key its suppression is
 * kept under), title, message, the button texts, and the accent colour of the confirming button
 * (iconColor) or the red background of the negative one.
 */
data class SuppressibleDialogConfig(
    val id: String,
    val title: String? = null,
    val message: String? = null,
    val positiveButtonText: String? = null,
    val negativeButtonText: String? = null,
    val iconColor: Int? = null,
    val negativeButtonBackgroundColor: Int? = null
) : Parcelable {

    /** The key the "don't show again" choice is kept under. */
    val suppressionKey: String get() = id

    /** The confirming button's text colour: the accent colour, when one is given. */
    val textColor: Int? get() = iconColor

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(positiveButtonText)
        dest.writeString(negativeButtonText)
        dest.writeValue(iconColor)
        dest.writeValue(negativeButtonBackgroundColor)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SuppressibleDialogConfig> {
            override fun createFromParcel(source: Parcel) = SuppressibleDialogConfig(
                source.readString() ?: "",
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readValue(Int::class.java.classLoader) as Int?,
                source.readValue(Int::class.java.classLoader) as Int?
            )

            override fun newArray(size: Int) = arrayOfNulls<SuppressibleDialogConfig>(size)
        }
    }
}
