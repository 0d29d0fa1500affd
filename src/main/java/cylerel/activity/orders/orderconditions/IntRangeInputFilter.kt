package cylerel.activity.orders.orderconditions

import android.text.InputFilter
import android.text.Spanned

/**
 * Input filter of a condition cell's whole-number field (OrderConditionType.getInputCellInputFilters):
 * an edit is taken only when the resulting text is a number within [range], or still a prefix of
 * one (empty, or a lone "-" when the range allows negative numbers).
 */
class IntRangeInputFilter(private val range: IntRange) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString()
        if (result.isEmpty() || (result == "-" && range.first < 0)) {
            return null
        }
        val value = result.toIntOrNull()
        return if (value != null && value in range) null else ""
    }
}
