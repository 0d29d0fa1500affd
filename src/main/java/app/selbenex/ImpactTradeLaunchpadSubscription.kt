/*
 * The subscription behind the launchpad bottom sheet. It extends the recurring investment
 * portfolio base with a company logo column and a FUNDS account listener. The listener is
 * subscribed after the base subscribes and unsubscribed before it. Fund updates and row refreshes
 * are forwarded to the fragment only when it is an ImpactTradeLaunchpadBottomSheet.
 */
package app.selbenex

import fields.FieldIds
import fields.FieldSet
import account.AccountInfo
import account.AccountUpdates
import androidx.fragment.app.FragmentActivity
import app.contract.ConidExchange
import app.contract.ContractDetailsNavigator
import control.Record
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase
import cylerel.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import utils.NumberUtils

class ImpactTradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : RecurringInvestmentPortfolioBase(key), AccountUpdates.AccountUpdateListener {

    private val accountListener: AccountUpdates.AccountUpdateDispatcher = AccountUpdates.AccountUpdateDispatcher(
        AccountUpdates.FUNDS, this::onAccountUpdate
    )

    override fun onSubscribe() {
        super.onSubscribe()
        accountListener.subscribe()
    }

    override fun onUnsubscribe() {
        accountListener.unsubscribe()
        super.onUnsubscribe()
    }

    override fun createColumnsKey(): FieldSet = super.createColumnsKey().apply { add(FieldIds.COMPANY_LOGO_ID) }

    override fun onAccountUpdate(
        conidExchange: ConidExchange?,
        accountName: String?,
        value: String?,
        currency: String?,
        info: AccountInfo?
    ) {
        // Only FUNDS updates with a numeric value refresh the sheet; other keys or non-numeric
        // values are ignored.
        if (AccountUpdates.FUNDS == conidExchange && NumberUtils.isNumeric(value)) {
            (fragment() as? ImpactTradeLaunchpadBottomSheet)?.updateOnFundAccount()
        }
    }

    /**
     * A no-op unless the current fragment is the launchpad bottom sheet.
     */
    override fun refreshRows() {
        (fragment() as? ImpactTradeLaunchpadBottomSheet)?.updateAdapter()
    }

    fun openDocuments(record: Record, openCDCallback: Runnable) {
        // Returns silently when no activity is attached; the later cast throws if the activity is
        // not a FragmentActivity.
        val activity = activity() ?: return
        ContractDetailsNavigator().openWithRunnable(
            RunnableDialogState(), activity as FragmentActivity, record.conidExch(), record.secType(), openCDCallback
        )
    }
}
