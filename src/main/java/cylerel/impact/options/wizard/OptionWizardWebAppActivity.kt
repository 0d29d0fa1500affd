/*
 * Base activity for the options wizard web app. It creates the wizard fragment with the activity's
 * intent extras as its arguments and turns off the navigation root, the nav menu and the trade
 * launchpad. It keeps a toolbar holder created during onCreateGuarded. Records passed in can
 * retitle the toolbar on the UI thread. They can also redirect to the option chain screen, which
 * finishes the wizard whether or not an intent was built. Subclasses supply the holder, the chain
 * intent and the field set.
 */
package cylerel.impact.options.wizard

import fields.FieldSet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.annotation.AttrRes

import control.Record

import util.StringUtils

import cylerel.activity.contractdetails.BaseToolbarHolder
import cylerel.activity.webdrv.WebDrivenFragmentActivity
import cylerel.shared.activity.orders.OrderUtils
import cylerel.shared.ui.TwsToolbar
import cylerel.shared.util.BaseUIUtil

import lifecycle.ScreenLifecycle

abstract class OptionWizardWebAppActivity : WebDrivenFragmentActivity<ImpactOptionsWizardWebAppFragment>() {

    /**
     * Stays null until onCreateGuarded runs. Record updates before then are ignored through the
     * safe call.
     */
    private var m_toolbarHolder: ToolbarHolder? = null

    override fun createFragment(): ImpactOptionsWizardWebAppFragment {
        val fragment = ImpactOptionsWizardWebAppFragment()
        // The extras are handed over unchanged, so the fragment reads the same keys the launching
        // intent set.
        fragment.setArguments(intent?.extras)
        return fragment
    }

    override fun isNavigationRoot(): Boolean {
        return false
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun screenNameForFeedback(): String {
        return "OptionsWizard"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_toolbarHolder = toolbarHolder()

        ScreenLifecycle.INSTANCE.onScreenCreated()
    }

    abstract fun toolbarHolder(): ToolbarHolder?

    fun updateFromRecordUi(record: Record) {
        // The holder changes view text, so the update is posted to the UI thread whatever thread
        // the caller is on.
        runOnUiThread {
            m_toolbarHolder?.updateFromRecord(record)
        }
    }

    fun openOptionChainActivityDueToMissingLink(record: Record) {
        val intent = optionChainIntent(record)
        if (intent != null) {
            startActivity(intent)
        }
        // Finishing runs even when no intent was built, so the user always leaves the wizard.
        finish()
    }

    abstract fun optionChainIntent(record: Record): Intent?
    abstract fun optionChainFlags(): FieldSet

    abstract class ToolbarHolder(twsToolbar: TwsToolbar, val context: Context?) : BaseToolbarHolder(context) {
        val titleView: TextView

        init {
            // The cast throws if the toolbar's title view is not a TextView.
            titleView = twsToolbar.getTitleView() as TextView
        }

        @AttrRes
        abstract fun textColorAttr(): Int

        fun updateFromRecord(record: Record) {
            val symbol = record.symbol()
            val currencyCode = record.currencyCode()
            val minimumStrike = record.minimumStrike()
            // The title changes only when the strike, currency and symbol are all non-empty.
            // Otherwise the previous title stays.
            if (!StringUtils.isEmpty(minimumStrike)
                && !StringUtils.isEmpty(currencyCode)
                && !StringUtils.isEmpty(symbol)
            ) {

                val strike = OrderUtils.formatWithCurrencyCode(
                    currencyCode,
                    true,
                    minimumStrike,
                    ""
                )

                val title = SpannableStringBuilder("$symbol $strike")

                val textColor = BaseUIUtil.getAttrColor(context, textColorAttr())
                // Only the symbol is coloured. For symbol "ABC" the span covers characters 0 to 3,
                // and the space and the strike keep the default colour.
                title.setSpan(
                    ForegroundColorSpan(
                        textColor
                    ), 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                titleView.text = title
            }
        }
    }


}
