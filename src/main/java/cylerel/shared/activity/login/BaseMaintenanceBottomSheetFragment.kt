package cylerel.shared.activity.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cylerel.shared.ui.TwsBottomSheetDialogFragment

/**
 * The bottom sheet that shows the server's maintenance notice on the login screen
 * (LoginLifecycleManager's maintenance text): an icon, a divider and the text. Subclasses give
 * the divider colour and the icon.
 */
abstract class BaseMaintenanceBottomSheetFragment : TwsBottomSheetDialogFragment() {

    abstract fun dividerBackgroundColor(context: Context): Int

    abstract fun maintenanceIconResourceId(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val icon = ImageView(context)
        icon.setImageResource(maintenanceIconResourceId())
        val divider = View(context)
        divider.setBackgroundColor(dividerBackgroundColor(context))
        val text = TextView(context)
        text.text = LoginLifecycleManager.getInstance().maintenanceText ?: ""
        root.addView(icon)
        root.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        root.addView(text)
        return root
    }
}
