/*
 * Adapts the option wizard web app screen. A caller builds the start intent from
 * OptionWizardParams. The screen then uses this class's title layout and toolbar text color, and
 * turns a chosen record into an option chain intent through the activity registry.
 */
package cylerel.activity.optionwizard

import fields.FieldIds
import fields.FieldSet

import android.content.Context
import android.content.Intent

import app.broker.AppServices

import control.Record

import cylerel.app.R
import cylerel.impact.options.wizard.OptionWizardWebAppActivity
import cylerel.shared.ui.TwsToolbar

import wizard.OptionWizardParams
import options.OptionChainParams

class TwsOptionWizardWebAppActivity: OptionWizardWebAppActivity() {
    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, params: OptionWizardParams) : Intent {
            return Intent().apply {
                putExtra("cylerel.activity.conidExchange", params.conidExchange)
                putExtra("cylerel.optionswizard.leg_sec_type", params.legSecType)
                putExtra("cylerel.optionswizard.symbol", params.symbol)
                setClass(context, TwsOptionWizardWebAppActivity::class.java)
            }
        }
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_option_wizard
    }

    class TwsToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : OptionWizardWebAppActivity.ToolbarHolder(twsToolbar, context){
        override fun textColorAttr(): Int {
            return R.attr.secondary_text_header
        }
    }

    override fun toolbarHolder(): OptionWizardWebAppActivity.ToolbarHolder? {
        // Needs twsToolbar to be set when this is called; a null toolbar throws here.
        return TwsToolbarHolder(twsToolbar!!, context)
    }

    override fun optionChainIntent(record: Record): Intent {
        // Builds OptionChainParams from the record and takes the first intent the registry offers
        // for them.
        return AppServices.getActivityRegistry().intentForFirst(context, OptionChainParams.factory.fromRecord(record))
    }

    override fun optionChainFlags(): FieldSet {
        return FieldSet(FieldIds.OPTION_CHAIN_PRIMARY, FieldIds.OPTION_CHAIN_SECONDARY)
    }

    override fun configItemsPresent(): Boolean {
        // Config items are present exactly when allowFeedback is true.
        return allowFeedback()
    }
}
