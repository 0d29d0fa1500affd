package trades

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import cylerel.shared.ui.TwsBottomSheetDialogFragment

/**
 * The sort sheet of the trades list: one row per sort; a tap selects it in the trades screen's
 * TradesSortViewModel (the sheet is shown from that screen's child fragment manager) and closes
 * the sheet.
 */
class TradesSortBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        fun newInstance(): TradesSortBottomSheetDialogFragment = TradesSortBottomSheetDialogFragment()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val viewModel = ViewModelProvider(requireParentFragment()).get(TradesSortViewModel::class.java)
        val current = viewModel.selection?.sortMethod
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        for (method in TradeSortMethod.values()) {
            val row = TextView(context)
            row.text = method.sortName
            row.setPadding(padding, padding, padding, padding)
            row.isSelected = method == current
            row.setOnClickListener {
                viewModel.select(method)
                dismiss()
            }
            list.addView(row)
        }
        return list
    }
}
