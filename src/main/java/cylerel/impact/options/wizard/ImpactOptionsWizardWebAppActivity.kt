/*
 * Concrete Impact options wizard activity. It fills in the base class's hooks: the title layout, a
 * toolbar holder with the Impact text colour, the option chain field set, and an intent to the
 * Impact option chain screen built from a record. The companion builds the launching intent. Its
 * conidExchange extra becomes the fragment's arguments in the base activity and is read into the
 * wizard subscription.
 */
package cylerel.impact.options.wizard

import fields.FieldIds
import fields.FieldSet

import android.content.Context
import android.content.Intent

import androidx.annotation.AttrRes

import control.Record

import util.StringUtils

import cylerel.app.R
import cylerel.impact.options.ImpactOptionChainActivity
import cylerel.shared.ui.TwsToolbar

import utils.LogUtils

class ImpactOptionsWizardWebAppActivity : OptionWizardWebAppActivity() {
    override fun debounceActivityIntents(): Boolean {
        return true
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_option_wizard
    }

    override fun toolbarHolder(): ToolbarHolder {
        // The non-null assertion throws if the toolbar is not set up yet. The base class calls
        // this from onCreateGuarded, after its super call.
        return ImpactToolbarHolder(twsToolbar!!, context)
    }

    /**
     * The only override is the theme attribute used to colour the symbol part of the title.
     */
    class ImpactToolbarHolder constructor(twsToolbar: TwsToolbar, context: Context?) : ToolbarHolder (twsToolbar, context) {
        @AttrRes
        override fun textColorAttr(): Int {
            return R.attr.impact_fg_light
        }
    }

    override fun optionChainFlags(): FieldSet {
        return FieldSet(FieldIds.OPTION_CHAIN)
    }

    /**
     * Returns null unless both the exchange conid and the symbol are non-empty. On null, the base
     * class still finishes the wizard, just without opening the chain.
     */
    override fun optionChainIntent(record: Record): Intent? {
        var intent: Intent? = null
        val conidEx = record.conidExch()
        val symbol = record.symbol()
        if (StringUtils.isNotEmpty(conidEx) && StringUtils.isNotEmpty(symbol)) {
            intent = ImpactOptionChainActivity.createIntent(context, conidEx, symbol)
        } else {
            LogUtils.logError("Can't open option chain screen. Not enought data. ConidEx: $conidEx symbol: $symbol")
        }
        return intent
    }

    companion object {
        /**
         * This Java-visible entry point only delegates to createIntent.
         */
        @JvmStatic
        fun getStartActivityIntent(
            context: Context,
            conidExchange: String?
        ): Intent {
            return createIntent(context, conidExchange)
        }

        fun createIntent(
            context: Context,
            conidExchange: String?
        ): Intent {
            val intent = Intent()
            // The key must match the one the wizard fragment reads when it creates its
            // subscription.
            intent.putExtra("cylerel.activity.conidExchange", conidExchange)
            intent.setClass(context, ImpactOptionsWizardWebAppActivity::class.java)
            return intent
        }
    }
}
