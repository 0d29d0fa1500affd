/*
 * Three Parcelable data classes carry a compliance annotation between Android components:
 * ComplianceAnnotationData holds the texts plus lists of ComplianceItem table rows and
 * ComplianceDetailItem timeline entries. Each class writes its fields to a Parcel in a fixed
 * order, and its CREATOR reads them back in that same order. The nested lists go out through
 * writeTypedList and come back through createTypedArrayList with the element class's CREATOR. A
 * field added to any class needs a matching write and read at the same position.
 */
package z9

import android.os.Parcel
import android.os.Parcelable

/** One row of a compliance annotation's table. */
data class ComplianceItem(val title: String? = null, val subtitle: String? = null) : Parcelable {
    /**
     * Writes title, then subtitle; createFromParcel reads two strings in that order, so swapping
     * either side swaps the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(subtitle)
    }

    /**
     * Zero, because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComplianceItem> {
            // Positional arguments: the first string read becomes title, the second subtitle.
            override fun createFromParcel(source: Parcel) = ComplianceItem(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<ComplianceItem>(size)
        }
    }
}

/** One entry of a compliance annotation's timeline: a header and its value (null: not known). */
data class ComplianceDetailItem(val header: String? = null, val value: String? = null) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(header)
        dest.writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComplianceDetailItem> {
            override fun createFromParcel(source: Parcel) = ComplianceDetailItem(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<ComplianceDetailItem>(size)
        }
    }
}

/**
 * The server's explanation of a compliance code ("structured property"): texts, a table, a
 * timeline and a learn-more link. A null part is not shown.
 */
data class ComplianceAnnotationData(
    val title: String? = null,
    val topDescription: String? = null,
    val tableTitle: String? = null,
    val tableItems: List<ComplianceItem>? = null,
    val bottomDescTitle: String? = null,
    val bottomDesc: String? = null,
    val learnMoreLink: String? = null,
    val learnMoreTitle: String? = null,
    val timelineTitle: String? = null,
    val timelineItems: List<ComplianceDetailItem>? = null
) : Parcelable {

    /** The address the learn-more link opens. */
    val learnMoreUrl: String? get() = learnMoreLink

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(topDescription)
        dest.writeString(tableTitle)
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null, so a missing table stays missing instead of becoming empty.
        dest.writeTypedList(tableItems)
        dest.writeString(bottomDescTitle)
        dest.writeString(bottomDesc)
        dest.writeString(learnMoreLink)
        dest.writeString(learnMoreTitle)
        dest.writeString(timelineTitle)
        dest.writeTypedList(timelineItems)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComplianceAnnotationData> {
            // Reads in exactly the order writeToParcel writes; the named arguments only map values
            // to fields and do not change the read order.
            override fun createFromParcel(source: Parcel) = ComplianceAnnotationData(
                title = source.readString(),
                topDescription = source.readString(),
                tableTitle = source.readString(),
                tableItems = source.createTypedArrayList(ComplianceItem.CREATOR),
                bottomDescTitle = source.readString(),
                bottomDesc = source.readString(),
                learnMoreLink = source.readString(),
                learnMoreTitle = source.readString(),
                timelineTitle = source.readString(),
                timelineItems = source.createTypedArrayList(ComplianceDetailItem.CREATOR)
            )

            override fun newArray(size: Int) = arrayOfNulls<ComplianceAnnotationData>(size)
        }
    }
}
