package utils

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A time picker dialog. The picked time goes to the parent fragment manager as the fragment result
 * "TimePickerDialogFragment" (the params, with the picked time, under TIME_PICKER_DIALOG_FRAGMENT_PARAMS).
 */
class TimePickerDialogFragment : DialogFragment() {

    companion object {
        private const val PARAMS = "TIME_PICKER_DIALOG_FRAGMENT_PARAMS"

        fun newInstance(params: TimePickerDialogParams): TimePickerDialogFragment =
            TimePickerDialogFragment().apply { arguments = bundleOf(PARAMS to params) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = requireArguments().getParcelable<TimePickerDialogParams>(PARAMS)!!
        return TimePickerDialog(requireContext(), { _, hour, minute ->
            parentFragmentManager.setFragmentResult(
                "TimePickerDialogFragment",
                bundleOf(PARAMS to params.copy(hour = hour, minute = minute))
            )
        }, params.hour, params.minute, DateFormat.is24HourFormat(requireContext()))
    }
}
