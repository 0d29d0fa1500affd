package impact

import account.AccountInfo
import cylerel.activity.navmenu.NavMenuItem

/**
 * The account summary row of the Impact navigation menu: formatted values (texts) and the numbers
 * they come from (NaN when unknown), the time stamp as title.
 */
class ImpactAccountSummaryItem(
    private val title: String?,
    private val netLiq: String?,
    private val netLiqValue: Double,
    private val invested: String?,
    private val investedValue: Double,
    private val cash: String?,
    private val cashValue: Double,
    private val cashOnHold: String?,
    private val cashOnHoldInfo: AccountInfo?,
    private val buyingPower: String?
) : NavMenuItem(Type.IMPACT_ACCOUNT_SUMMARY) {
    fun title(): String? = title
    fun netLiq(): String? = netLiq
    fun netLiqValue(): Double = netLiqValue
    fun invested(): String? = invested
    fun investedValue(): Double = investedValue
    fun cash(): String? = cash
    fun cashValue(): Double = cashValue
    fun cashOnHold(): String? = cashOnHold
    fun cashOnHoldInfo(): AccountInfo? = cashOnHoldInfo
    fun buyingPower(): String? = buyingPower
}
