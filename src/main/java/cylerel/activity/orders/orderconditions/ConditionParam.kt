package cylerel.activity.orders.orderconditions

/**
 * The parameters of one order condition (OrderCondition.param), as the server sends and takes them
 * in the conditions JSON. Each condition type keeps only the fields it uses
 * (OrderConditionType.getCleanOrderConditionParamForResult); the others stay null.
 */
data class ConditionParam(
    val conId: String? = null,
    val valueOp: String? = null,
    val price: Double? = null,
    val triggerMethodId: String? = null,
    val changePercent: Double? = null,
    val volume: Int? = null,
    val shortableShares: Int? = null,
    val feeRatePercent: Double? = null,
    val dailyPnl: Int? = null,
    val marginCushionPercent: Int? = null,
    /** The trigger time of a time condition, epoch milliseconds (UTC). */
    val dateTime: Long? = null,
    /** An instruments-traded condition's contract: symbol, exchange ("ANY" for any) and sec type. */
    val tradeSymbol: String? = null,
    val tradeExchange: String? = null,
    val tradeSecType: String? = null,
) {
    // The same fields under the names the order entry's conditions row reads them by.
    val conid: String? get() = conId
    val operator: String? get() = valueOp
    val triggerMethod: String? get() = triggerMethodId
    val percent: Double? get() = changePercent
    val pnl: Int? get() = dailyPnl
    val feeRate: Double? get() = feeRatePercent
    val marginCushion: Int? get() = marginCushionPercent
    val time: Long? get() = dateTime
    val symbol: String? get() = tradeSymbol
    val exchange: String? get() = tradeExchange
    val secType: String? get() = tradeSecType
}
