/*
 * Shows a bottom sheet of radio buttons, one per method id passed in, with the default id checked.
 * A tap posts the cell's id and the tapped method id as a fragment result to the parent fragment
 * manager and closes the sheet. newInstance writes the arguments under the same keys that
 * onCreateView reads.
 */
package cylerel.activity.orders.orderconditions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Lets the user pick the price trigger method of a price condition cell. The pick goes to the
 * parent fragment manager as the fragment result "PriceMethodSelectorBottomSheetDialogFragment"
 * (ITEM_ID: the cell's ref id, SELECTED_PRICE_METHOD_ID: the method id).
 */
class PriceMethodSelectorBottomSheetDialogFragment : BottomSheetDialogFragment() {

    companion object {
        private const val ITEM_ID = "ITEM_ID"
        private const val DEFAULT_METHOD_ID = "DEFAULT_METHOD_ID"
        private const val METHOD_IDS = "METHOD_IDS"

        fun newInstance(cellRefId: String, defaultMethodId: String?, availableMethodIds: List<String>) =
            PriceMethodSelectorBottomSheetDialogFragment().apply {
                arguments = bundleOf(
                    ITEM_ID to cellRefId,
                    DEFAULT_METHOD_ID to defaultMethodId,
                    METHOD_IDS to ArrayList(availableMethodIds)
                )
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // A missing cell id becomes "", so the result still carries a string.
        val itemId = args.getString(ITEM_ID).orEmpty()
        val selected = args.getString(DEFAULT_METHOD_ID)
        val group = RadioGroup(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        args.getStringArrayList(METHOD_IDS).orEmpty().forEach { id ->
            val button = RadioButton(requireContext()).apply {
                text = PriceTriggerMethod.fromCode(id).displayName
                // Each button needs its own view id for group.check to mark it.
                this.id = View.generateViewId()
            }
            group.addView(button)
            // With a null default, or one not in the list, no button starts checked.
            if (id == selected) group.check(button.id)
            // Listening for clicks instead of check changes means tapping the already-checked
            // default still sends a result.
            button.setOnClickListener {
                parentFragmentManager.setFragmentResult(
                    "PriceMethodSelectorBottomSheetDialogFragment",
                    bundleOf(ITEM_ID to itemId, "SELECTED_PRICE_METHOD_ID" to id)
                )
                dismiss()
            }
        }
        // A missing or empty id list gives an empty group.
        return group
    }
}
