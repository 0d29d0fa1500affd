package cylerel.shared.selectcontract

import app.broker.AppServices
import cylerel.app.R
import strings.ResourceStrings

/**
 * Where the contract search goes once a contract is chosen (passed by name in the extra
 * "cylerel.selectcontract.redirect_target"); DEFAULT hands the contract back to the caller.
 */
enum class RedirectTarget {
    DEFAULT,
    ORDER_EDIT,
    BOOK_TRADER,
    TAX_OPTIMIZER;

    /** The screen the chosen contract opens in: order entry, book trader, tax optimizer, else the contract's details. */
    val redirectClass: Class<*>
        get() = when (this) {
            ORDER_EDIT -> AppServices.getRouter().orderEditActivity()
            BOOK_TRADER -> AppServices.getRouter().alraFenActivity()
            TAX_OPTIMIZER -> AppServices.getRouter().taxOptimizerActivity()
            else -> AppServices.getRouter().contractDetailsActivity()
        }

    /** The extras of the search screen's own intent that the target screen gets too (order side, counter). */
    fun intentExtrasKeys(): List<String>? = when (this) {
        ORDER_EDIT, BOOK_TRADER -> listOf("cylerel.act.contractdetails.orderSide", "cylerel.intent.counter")
        else -> null
    }

    /** The search screen's title for this target; null: the default title. */
    fun title(): String? = if (this == ORDER_EDIT) ResourceStrings.getString(R.string.TRADE) else null

    companion object {
        /** The target of that name; DEFAULT for none or an unknown name. */
        fun fromName(name: String?): RedirectTarget = values().firstOrNull { it.name == name } ?: DEFAULT

        fun fromString(name: String?): RedirectTarget = fromName(name)

        fun isDefault(target: RedirectTarget?): Boolean = target == null || target == DEFAULT

        /** A screen other than the caller opens the chosen contract (any target but DEFAULT). */
        fun canHandle(target: RedirectTarget?): Boolean = !isDefault(target)
    }
}
