package cylerel.shared.account.oe2

import account.Account
import android.widget.TextView
import cylerel.shared.util.BaseUIUtil

/**
 * Shows an account in a pair of labels: the primary one its name (alias, else id), the secondary
 * one its id when it differs from the name (else hidden). A read-only session marks the name.
 */
class AccountLabelBinder {

    fun bind(secondary: TextView?, primary: TextView?, account: Account?, suffix: String?, readOnly: Boolean) {
        val name = account?.getDisplayName() ?: ""
        val code = account?.accountCode() ?: ""
        primary?.text = if (suffix.isNullOrEmpty()) name else "$name $suffix"
        primary?.isEnabled = !readOnly
        secondary?.let {
            it.text = code
            BaseUIUtil.setVisible(it, code.isNotEmpty() && code != name)
        }
    }

    companion object {
        @JvmField
        val instance = AccountLabelBinder()
    }
}
