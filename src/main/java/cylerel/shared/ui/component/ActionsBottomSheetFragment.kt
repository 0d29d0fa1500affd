/*
 * Shows the actions of an async toast in a bottom sheet. show copies the toast's message, copy
 * text and actions into the fragment's arguments, and onCreateViewGuarded later builds a vertical
 * list of plain text rows from those arguments alone. The toast object itself is not kept. Each
 * row closes the sheet when tapped.
 */
package cylerel.shared.ui.component

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.login.AccountSession
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import dialogs.ClipboardUtils
import toast.AsyncToast

/**
 * The actions of an async toast that do not fit its snackbar (several actions, or a text to copy):
 * the message, then one row per action (opens its link) and a copy row for the toast's copy text.
 */
class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {

    companion object {
        private const val MESSAGE = "cylerel.actions.message"
        private const val COPY_TEXT = "cylerel.actions.copyText"
        private const val CAPTIONS = "cylerel.actions.captions"
        private const val URLS = "cylerel.actions.urls"

        @JvmStatic
        fun show(activity: FragmentActivity, data: AsyncToast) {
            // Captions and URLs are stored as two parallel lists in the same order. The view pairs
            // them by index.
            val args = Bundle()
            args.putString(MESSAGE, data.message())
            args.putString(COPY_TEXT, data.copyText())
            args.putStringArrayList(CAPTIONS, ArrayList(data.actions().map { it.caption() }))
            args.putStringArrayList(URLS, ArrayList(data.actions().map { it.url() }))
            val sheet = ActionsBottomSheetFragment()
            sheet.arguments = args
            sheet.show(activity.supportFragmentManager, null)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val args = requireArguments()
        // This is 16dp in pixels. At density 2.0, pad is 32, giving each row 32px of padding and
        // the list 16px above and below.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val list = LinearLayout(ctx)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(0, pad / 2, 0, pad / 2)

        val message = args.getString(MESSAGE)
        if (!message.isNullOrEmpty()) {
            // The message is rendered as HTML, so its markup shows as formatting.
            list.addView(row(Html.fromHtml(message), pad))
        }
        val captions = args.getStringArrayList(CAPTIONS) ?: arrayListOf()
        val urls = args.getStringArrayList(URLS) ?: arrayListOf()
        for (i in captions.indices) {
            // A caption with no URL at the same index passes null to openUrl.
            val url = urls.getOrNull(i)
            list.addView(row(captions[i], pad).apply {
                setOnClickListener {
                    // The sheet is dismissed before the link is opened.
                    dismiss()
                    AccountSession.getInstance().openUrl(url, true)
                }
            })
        }
        val copyText = args.getString(COPY_TEXT)
        if (!copyText.isNullOrEmpty()) {
            // The copy row uses the platform's "Copy" string and is added only when the toast has
            // copy text.
            list.addView(row(getString(android.R.string.copy), pad).apply {
                setOnClickListener {
                    ClipboardUtils.copy(copyText)
                    dismiss()
                }
            })
        }
        return list
    }

    private fun row(text: CharSequence, pad: Int): TextView {
        val view = TextView(requireContext())
        view.text = text
        view.setPadding(pad, pad, pad, pad)
        return view
    }
}
