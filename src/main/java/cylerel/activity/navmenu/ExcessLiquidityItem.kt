package cylerel.activity.navmenu

import account.AccountInfo

/**
 * The low excess liquidity warning row: the account (with its compliance annotation) and the
 * subtitle to show (null: the default text).
 */
class ExcessLiquidityItem(private val data: Data) : NavMenuItem(Type.EXCESS_LIQUIDITY) {

    class Data(accountId: String?, currency: String?, annotationId: String?, annotationStatus: Int, private val subtitle: String?) :
        AccountInfo(accountId, currency, annotationId, annotationStatus) {
        fun subtitle(): String? = subtitle
    }

    fun data(): Data = data
}
