/*
 * Shows a short explanation in a bottom sheet: a bold title above a description that may carry
 * simple HTML, both given as string resource ids. show packs the two ids into the fragment's
 * arguments, and onCreateView reads them back and builds the layout in code, so a recreated sheet
 * shows the same text from its restored arguments.
 */
package cylerel.activity.orders.oca

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import strings.ResourceStrings

/** An explanation in a bottom sheet: a title and its description (string resources). */
class FyiBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TITLE = "TITLE"
        private const val DESCRIPTION = "DESCRIPTION"

        @JvmStatic
        fun show(fragmentManager: FragmentManager, titleId: Int, descriptionId: Int) {
            FyiBottomSheet().apply { arguments = bundleOf(TITLE to titleId, DESCRIPTION to descriptionId) }
                .show(fragmentManager, "FyiBottomSheet")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // This is 16dp in pixels, used on every side; at density 2.0 it is 32px, and the
        // description's top gap is half of that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                text = ResourceStrings.getString(args.getInt(TITLE))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            addView(TextView(context).apply {
                // Legacy mode lets the description resource use simple tags such as bold or line
                // breaks.
                text = Html.fromHtml(ResourceStrings.getString(args.getInt(DESCRIPTION)), Html.FROM_HTML_MODE_LEGACY)
                setPadding(0, pad / 2, 0, 0)
            })
        }
    }
}
