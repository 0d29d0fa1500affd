/*
 * Wires the deposit, withdraw, close-positions and convert buttons of a page configuration view to
 * actions that run against the fragment's host activity. Each click goes through runWithActivity,
 * which does nothing while the fragment has no activity. The chosen action then opens a sheet, a
 * screen or a toast, and the configuration dialog is dismissed.
 */
package cylerel.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import cylerel.activity.base.BaseActivity
import cylerel.activity.closeallpositions.CloseAllPositionsActivity
import cylerel.activity.deposit.DepositBottomSheetFragment
import cylerel.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import cylerel.app.R
import cylerel.shared.activity.configmenu.PageConfigContext
import cylerel.shared.activity.configmenu.PageConfigProvider
import cylerel.shared.util.ValueConsumer
import strings.ResourceStrings
import utils.PermissionChecks
import navigation.AccountNavigator

class PortfolioOrdersConfigActions(val fragment: BasePortfolioFragment) : PageConfigContext.ConfigViewBinder {
    override fun bindConfigView(view: View, configurable: PageConfigProvider) {
        val onDepositListener = View.OnClickListener { v -> onDepositClicked(configurable = configurable, v = v) }
        // The safe call means a layout without this button leaves it unbound rather than failing;
        // the same holds for the three buttons below.
        view.findViewById<View?>(R.id.depositButton)?.setOnClickListener(onDepositListener)

        val onWithdrawListener = View.OnClickListener { onWithdrawClicked(configurable = configurable, v = it) }
        view.findViewById<View?>(R.id.withdrawButton)?.setOnClickListener(onWithdrawListener)

        val onClosePositionsListener = View.OnClickListener { onClosePositionsClicked(
            configurable = configurable,
            v = it
        ) }
        view.findViewById<View?>(R.id.closePositionsButton)?.setOnClickListener(onClosePositionsListener)

        val onConvertListener = View.OnClickListener { onConvertClicked(configurable = configurable, v = it) }
        view.findViewById<View?>(R.id.convertButton)?.setOnClickListener(onConvertListener)
    }

    private fun onDepositClicked(configurable: PageConfigProvider, v: View?) {
        runWithActivity { showDepositSheet(configurable, it) }
    }

    /**
     * Unlike the other buttons, withdraw dismisses the dialog even when the fragment has no
     * activity, because the dismiss sits outside runWithActivity.
     */
    private fun onWithdrawClicked(configurable: PageConfigProvider, v: View?) {
        runWithActivity { startWithdraw(it) }
        configurable.dismissPageConfigurationDialog()
    }

    private fun onClosePositionsClicked(configurable: PageConfigProvider, v: View?) {
        runWithActivity { closeAllPositions(w = it, configurable = configurable) }
    }

    private fun onConvertClicked(configurable: PageConfigProvider, v: View?) {
        runWithActivity { showConvertSheet(w = it, configurable = configurable) }
    }

    /**
     * Calls the consumer synchronously with the fragment's activity. When getActivity() returns
     * null the consumer is never called, so the action and any dismiss placed inside it are
     * dropped.
     */
    fun runWithActivity(consumer: ValueConsumer<Activity>) {
        fragment.getActivity()?.let { act ->
            consumer.accept(act)
        }
    }

    /**
     * Passes the fragment's child fragment manager, so any sheet or dialog the conversion helper
     * shows belongs to this fragment, then dismisses the configuration dialog.
     */
    private fun showConvertSheet(configurable: PageConfigProvider, w: Activity) {
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(this.fragment.childFragmentManager,
            w,
            "clspcsh")
        configurable.dismissPageConfigurationDialog()
    }

    private companion object {

        /**
         * Checks two gates in order: account permission first, then account access. The close-all
         * screen starts only when both pass, and the dialog is dismissed in every branch. The cast
         * requires the host activity to be a BaseActivity.
         */
        private fun closeAllPositions(configurable: PageConfigProvider, w: Activity) {
            if (PermissionChecks.isAccountPermitted()) {
                if (PermissionChecks.hasAccountAccess()) {
                    CloseAllPositionsActivity.startActivity(w as BaseActivity<*>)
                } else {
                    Toast.makeText(w, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(w, ResourceStrings.getFormatted(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.getString(R.string.CLOSE_POSITIONS)),
                    Toast.LENGTH_LONG).show()
            }
            configurable.dismissPageConfigurationDialog()
        }

        /**
         * Opens the withdraw flow only when outbound transfers are allowed, otherwise shows the
         * generic unavailable message naming the withdraw feature. Dismissing the dialog is left
         * to the caller.
         */
        private fun startWithdraw(w: Activity) {
            if (PermissionChecks.canUseFinancialOutbound()) {
                AccountNavigator.startAccountFlow(w, "account_withdraw")
            } else {
                Toast.makeText(w, ResourceStrings.getFormatted(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.getString(R.string.WITHDRAW)), Toast.LENGTH_LONG).show()
            }
        }

        private fun showDepositSheet(configurable: PageConfigProvider, w: Activity) {
            DepositBottomSheetFragment.showBottomSheet(w)
            configurable.dismissPageConfigurationDialog()
        }
    }
}
