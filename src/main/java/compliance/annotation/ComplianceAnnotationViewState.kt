/*
 * Holds the values of one compliance annotation screen, with hand-written equality, hashing and
 * text form over all four fields.
 */
package compliance.annotation

import z9.ComplianceAnnotationData

class ComplianceAnnotationViewState(
    var isLearnMoreClicked: Boolean,
    val response: ComplianceAnnotationData,
    val screen: String?,
    val structuredProperty: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComplianceAnnotationViewState) return false

        if (isLearnMoreClicked != other.isLearnMoreClicked) return false
        if (response != other.response) return false
        if (screen != other.screen) return false
        if (structuredProperty != other.structuredProperty) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines fields as h = h * 31 + next, starting from 1 or 0 for the flag; a null screen
        // or property counts as 0. Because isLearnMoreClicked is a var, the hash changes when the
        // flag is set.
        return (((if (isLearnMoreClicked) 1 else 0) * 31 + response.hashCode()) * 31 + (screen?.hashCode() ?: 0)) * 31 + (structuredProperty?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ComplianceAnnotationBottomSheetDialogViewState(isLearnMoreClicked=$isLearnMoreClicked, response=$response, screen=$screen, structuredProperty=$structuredProperty)"
    }
}
