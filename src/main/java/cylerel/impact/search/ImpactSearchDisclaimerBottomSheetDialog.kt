package cylerel.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil

/**
 * The disclaimer of an industry (or "similar to") list of the contract search: a sheet with the
 * title ("cylerel.activity.title") and the text ("cylerel.activity.text") it is given as arguments.
 */
class ImpactSearchDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = BaseUIUtil.convertDpToPx(16)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val title = TextView(context)
        title.textSize = 18f
        title.text = arguments?.getString("cylerel.activity.title")
        val text = TextView(context)
        text.setPadding(0, pad / 2, 0, 0)
        text.text = arguments?.getString("cylerel.activity.text")
        root.addView(title)
        root.addView(text)
        return root
    }
}
