package cylerel.activity.orders.orderconditions

/**
 * The contract picked in the contract search for a condition that needs one (its conidEx, and
 * for an instruments-traded condition also its sec type and symbol).
 */
class ContractSelection(val conidEx: String, val secType: String?, val symbol: String?) {

    /** Puts the picked contract into a new condition's param. */
    fun applyTo(param: UiConditionParam) {
        param.conId = conidEx
        if (secType != null) param.tradeSecType = secType
        if (symbol != null) param.tradeSymbol = symbol
    }
}
