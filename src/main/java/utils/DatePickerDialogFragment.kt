package utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A date picker dialog. The picked date goes to the parent fragment manager as the fragment result
 * "DatePickerDialogFragment" (the params, with the picked date, under DATE_PICKER_DIALOG_FRAGMENT_PARAMS).
 */
class DatePickerDialogFragment : DialogFragment() {

    companion object {
        private const val PARAMS = "DATE_PICKER_DIALOG_FRAGMENT_PARAMS"

        fun newInstance(params: DatePickerDialogParams): DatePickerDialogFragment =
            DatePickerDialogFragment().apply { arguments = bundleOf(PARAMS to params) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = requireArguments().getParcelable<DatePickerDialogParams>(PARAMS)!!
        // The picker counts months from 0.
        val dialog = DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
            parentFragmentManager.setFragmentResult(
                "DatePickerDialogFragment",
                bundleOf(PARAMS to params.copy(year = year, month = month + 1, dayOfMonth = dayOfMonth))
            )
        }, params.year, params.month - 1, params.dayOfMonth)
        // No day before the default (today) can be picked.
        dialog.datePicker.minDate = params.defaultTimeInEpochMillis
        return dialog
    }
}
