package cylerel.activity.navmenu.accountmenu

import account.AccountInfo
import control.Control
import cylerel.activity.navmenu.NavMenuItem
import cylerel.activity.navmenu.NavMenuItemsSource
import cylerel.activity.portfolio.PortfolioTotalsManager
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.PartitionAllocationDataAdapter.BUYING_POWER
import portfolio.PartitionAllocationDataAdapter.DAILY_PNL
import portfolio.PartitionAllocationDataAdapter.NET_LIQUIDATION
import portfolio.PartitionAllocationDataAdapter.TOTAL_CASH

/**
 * The account summary row of the account menu: the formatted account values and the accounts
 * whose compliance annotations go with them. isLoaded: false while values are shown and still
 * coming, true once complete, null before any.
 */
class AccountSummaryItem : NavMenuItem(Type.ACCOUNT_SUMMARY) {
    var isLoaded: Boolean? = null
    var netLiqText: String? = null
    var netLiqInfo: AccountInfo? = null
    var buyingPowerText: String? = null
    var totalCashText: String? = null
    var totalCashInfo: AccountInfo? = null
    var dailyPnlText: String? = null
    var fundsOnHoldText: String? = null
    var fundsOnHoldInfo: AccountInfo? = null

    /**
     * The row of the selected account in the navigation menu: while it is listed, the account's
     * totals are subscribed (PortfolioTotalsManager) and each update puts their values in the row
     * (still coming: the totals keep updating); the menus showing it listen and bind it again.
     */
    companion object : NavMenuItemsSource(), PortfolioTotalsManager.PortfolioTotalsListener {
        @Volatile
        private var account: String? = null

        @Volatile
        private var item = AccountSummaryItem()

        /** The selected account's row; another account selected has its totals subscribed and its row load anew. */
        @JvmStatic
        fun ofSelectedAccount(): AccountSummaryItem {
            val selected = Control.getInstance().selectedAccount?.accountCode()
            if (selected != account) {
                reset()
                account = selected
                PortfolioTotalsManager.addListener(this, PartitionAllocationDataAdapter.ACCOUNT_SUMMARY_FLAGS)
            }
            return item
        }

        /** The session ended: the totals are no longer wanted, the next row loads anew. */
        @JvmStatic
        fun reset() {
            PortfolioTotalsManager.removeListener(this)
            account = null
            item = AccountSummaryItem()
        }

        override fun onTotalsUpdated(partition: Partition) {
            val values = partition.position()
            item.apply {
                netLiqText = NET_LIQUIDATION.data(values)
                buyingPowerText = BUYING_POWER.data(values)
                totalCashText = TOTAL_CASH.data(values)
                dailyPnlText = DAILY_PNL.data(values)
                isLoaded = false
            }
            notifyItemsChanged()
        }

        override fun onVisibilityChanged(visible: Boolean) {
        }
    }
}
