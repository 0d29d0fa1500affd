package cylerel.activity.navmenu.accountmenu

import account.AccountInfo
import cylerel.activity.navmenu.NavMenuItem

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
}
