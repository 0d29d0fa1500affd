/*
 * Fragment hosting the options wizard web app. It builds an OptionsWizardSubscription from three
 * argument keys: conid exchange, leg sec type and symbol. It keeps its instance across
 * configuration changes. Dialog id 196 is a back-action dialog built from JSON passed in the
 * dialog args. Its confirm runnable parses that JSON and sends the action through whatever
 * subscription exists when it runs.
 */
package cylerel.impact.options.wizard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import cylerel.activity.webdrv.WebDrivenFragment
import cylerel.shared.activity.base.BaseSubscription

import optionswizard.OptionsWizardSubscription

import backaction.BackActionDialogs

import webdrv.WebAppType

class ImpactOptionsWizardWebAppFragment : WebDrivenFragment<OptionsWizardSubscription>() {
    override fun loggerName(): String {
        return "ImpactOptionsWizardWebAppFragment"
    }

    override fun webappType(): WebAppType {
        return WebAppType.IServer
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): OptionsWizardSubscription {
        val subscription = OptionsWizardSubscription(key)
        // The arguments are the activity's intent extras, so the keys must match the ones the
        // launching intent sets. A missing key gives null through Bundle.getString.
        subscription.setConidExchange(requireArguments().getString("cylerel.activity.conidExchange"))
        subscription.setLegSecType(requireArguments().getString("cylerel.optionswizard.leg_sec_type"))
        subscription.setSymbol(requireArguments().getString("cylerel.optionswizard.symbol"))
        return subscription
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retaining the instance keeps the fragment, and the subscription it holds, when the
        // activity is recreated.
        retainInstance = true
    }

    /**
     * Every id other than 196 falls through to the base implementation.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        if (id == 196) {
            val backActionJson = args?.getString("WEB_APP_BACK_ACTION_JSON")
            return BackActionDialogs.createBackActionDialog(
                activity,
                Runnable {
                    // The subscription is read when the user confirms, not when the dialog is
                    // built. If it is gone by then, the back action is silently dropped.
                    val mgr: OptionsWizardSubscription? = subscription
                    if (mgr != null) {
                        mgr.sendBackAction(BackActionDialogs.parseBackAction(backActionJson))
                    }
                },
                backActionJson
            )
        }
        return super.onCreateDialog(id, args, activity)
    }

    /**
     * The runnable is re-bound here with the current args, so a reused dialog sends the newest
     * back action. The cast assumes the dialog was created by onCreateDialog as an AlertDialog.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        if (id == 196) {
            val backActionJson = args?.getString("WEB_APP_BACK_ACTION_JSON")
            return BackActionDialogs.prepareBackActionDialog(
                dialog as AlertDialog,
                Runnable {
                    val mgr: OptionsWizardSubscription? = subscription
                    if (mgr != null) {
                        mgr.sendBackAction(BackActionDialogs.parseBackAction(backActionJson))
                    }
                },
                backActionJson
            )
        }
        return super.onPrepareDialog(id, dialog, args)
    }
}
