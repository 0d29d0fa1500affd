/*
 * Shows a dialog that cannot be cancelled, with a message, an image and up to two buttons, all
 * labels taken from the fragment arguments. The image depends on ControlFlags.isImpact and, when
 * that is set, on the dark theme. Both buttons report to this fragment. Its listener gets two
 * callbacks: the first opens the url argument through AccountSession and the second dismisses the
 * dialog.
 */
package cylerel.activity.openaccount

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.login.AccountSession

import control.ControlFlags

import cylerel.app.R
import cylerel.shared.activity.orders.ManualCancelTimeDialog
import cylerel.shared.ui.AlertDialogFragment
import cylerel.shared.util.DarkThemeChecker

class AccountApprovedDialog: AlertDialogFragment() {

    companion object {
        /**
         * Argument key under which callers put the url that the first callback opens; urlKey
         * returns this same key.
         */
        val URL = "url"
        fun urlKey(): String = URL
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.impact_account_approved_dialog, null)
        val message = requireArguments().getString("message")
        val positiveButton = requireArguments().getString("positiveButton")
        val negativeButton = requireArguments().getString("negativeButton")
        val url = requireArguments().getString(URL)
        val builder = AlertDialog.Builder(requireContext())
        dialogLayout.findViewById<TextView>(R.id.text).text = message
        dialogLayout.findViewById<ImageView>(R.id.image).setImageResource(
            if (ControlFlags.isImpact()) {
                if (DarkThemeChecker.isDarkTheme(requireContext()))
                    R.drawable.ic_congrats_impact_d
                else R.drawable.ic_congrats_impact_l
            } else {
                R.drawable.ic_congrats_ibkr_mobile
            }
        )
        builder.setView(dialogLayout)

        // A button is added only when its label argument is present, so a missing label means that
        // button is not shown.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this)
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this)
        }
        setOnAlertDialogFragmentListener(
            ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                { AccountSession.getInstance().openUrl(url, true)
                },
                { dialog!!.dismiss() }, null)
        )
        return builder.create()

    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // With this off, back presses and taps outside the dialog do not close it.
        isCancelable = false
    }


}
