package cylerel.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import control.Control
import cylerel.activity.converter.CloseCurrenciesActivity
import cylerel.app.R
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import dialogs.ClipboardUtils

/**
 * Bottom sheet that confirms closing currency balances: it lists the currencies to close, shows a
 * warning (layout of the subclass, R.id.container) whose continue button calls requestPreview,
 * which hands the currencies to the close-currencies screen that previews and places the closing
 * orders. The warning can be suppressed ("do not show again", dialog 144): the close then starts
 * without the sheet.
 */
abstract class BaseCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {
    protected val m_currenciesToClose: MutableList<String> = ArrayList()
    protected lateinit var m_warningContainer: View

    @LayoutRes
    abstract fun layoutResource(): Int

    @LayoutRes
    abstract fun currencyRowLayout(): Int

    /** Refreshes the warning text after the currencies to close changed. */
    abstract fun updateWarningMessage()

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutResource(), container, false)
        m_currenciesToClose.clear()
        requireArguments().getStringArrayList(CURRENCIES_PARAM)?.let { m_currenciesToClose.addAll(it) }
        val list = view.findViewById<ViewGroup>(R.id.list)
        for (currency in m_currenciesToClose) {
            val row = inflater.inflate(currencyRowLayout(), list, false)
            row.findViewById<TextView>(R.id.symbol).text = currency
            list.addView(row)
        }
        m_warningContainer = view.findViewById(R.id.container)
        initWarningContainer()
        return view
    }

    /** Subclasses look up their warning views in m_warningContainer after this. */
    open fun initWarningContainer() {
        m_warningContainer.visibility = View.VISIBLE
    }

    /** The currencies as shown in the warnings: "EUR, GBP". */
    fun symbolsToDisplay(currencies: List<String>): String = currencies.joinToString(", ")

    /** "Do not show again" is not offered while a PIN is required (the choice would not be saved). */
    fun hideDoNotShowAgainViewIfNeeded(checkBox: CheckBox) {
        if (Control.getInstance().pinRequired().isEnabled()) {
            checkBox.visibility = View.GONE
        }
    }

    /** Hands the currencies to the close-currencies screen and closes the sheet. */
    fun requestPreview() {
        val activity = activity ?: return
        startClose(activity, ArrayList(m_currenciesToClose), requireArguments().getString(CLOSE_ORIGIN_PARAM),
            requireArguments().getLong(CANCEL_TIME_PARAM, NO_CANCEL_TIME))
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "CloseCurrencyBottomSheetFragment"
        private const val CURRENCIES_PARAM = "cylerel.activity.fxconversion.currencies"
        private const val CLOSE_ORIGIN_PARAM = "cylerel.activity.fxconversion.close_origin"
        private const val CANCEL_TIME_PARAM = "cylerel.activity.fxconversion.cancel_time"
        private const val NO_CANCEL_TIME = -1L
        const val WARNING_DIALOG_ID = 144

        @JvmStatic
        fun openCloseCurrencyBottomSheet(activity: Activity, symbol: String, closeOrigin: String) {
            if (activity is FragmentActivity) {
                openCloseCurrencyBottomSheet(activity, activity.supportFragmentManager, symbol, closeOrigin, null, null)
            } else {
                startClose(activity, arrayListOf(symbol), closeOrigin, NO_CANCEL_TIME)
            }
        }

        /**
         * Shows the sheet for closing the symbol's balance; manualCancelTimeMillis, when given,
         * is the time the closing order is cancelled at. The dismiss listener, when given, hears
         * the sheet close.
         */
        @JvmStatic
        fun openCloseCurrencyBottomSheet(activity: Activity, fragmentManager: FragmentManager, symbol: String?, closeOrigin: String?,
                                         manualCancelTimeMillis: Long?, onDismiss: Runnable?) {
            val currencies = if (symbol != null) arrayListOf(symbol) else ArrayList()
            val cancelTime = manualCancelTimeMillis ?: NO_CANCEL_TIME
            if (ClipboardUtils.isSuppressed(WARNING_DIALOG_ID)) {
                startClose(activity, currencies, closeOrigin, cancelTime)
                onDismiss?.run()
                return
            }
            val sheet = CloseCurrencyBottomSheetFragment()
            sheet.arguments = Bundle().apply {
                putStringArrayList(CURRENCIES_PARAM, currencies)
                putString(CLOSE_ORIGIN_PARAM, closeOrigin)
                putLong(CANCEL_TIME_PARAM, cancelTime)
            }
            if (onDismiss != null) {
                sheet.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
                    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) = onDismiss.run()
                })
            }
            sheet.show(fragmentManager, TAG)
        }

        private fun startClose(activity: Activity, currencies: ArrayList<String>, closeOrigin: String?, cancelTime: Long) {
            val intent = CloseCurrenciesActivity.getStartIntent(activity, closeOrigin)
            intent.putStringArrayListExtra(CloseCurrenciesActivity.EXTRA_CURRENCIES, currencies)
            if (cancelTime != NO_CANCEL_TIME) {
                intent.putExtra(CloseCurrenciesActivity.EXTRA_CANCEL_TIME, cancelTime)
            }
            activity.startActivity(intent)
        }
    }
}
