package cylerel.activity.orders.orderconditions

import orders.OrderRulesResponse

/**
 * A condition cell of the order conditions list: the condition's editable param, the text of its
 * input field and the market/account data the cell shows (filled in by the cell observers through
 * copy(marketDataParam = ...)).
 */
data class ConditionCellItem(
    override val id: String,
    val conditionId: String,
    val groupId: String,
    val triggerMethodVisible: Boolean,
    var showError: Boolean,
    val conditionType: OrderConditionType,
    var inputValue: String?,
    val orderConditionUIParam: UiConditionParam,
    val marketDataParam: OrderConditionMarketDataParam
) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType
        get() = conditionType.itemViewType()

    override val isConditionCell: Boolean
        get() = true

    /** The editable param (OrderConditionType's name for [orderConditionUIParam]). */
    val uiConditionParam: UiConditionParam
        get() = orderConditionUIParam

    /** The editable param (the managers' name for [orderConditionUIParam]). */
    val conditionParam: UiConditionParam
        get() = orderConditionUIParam

    /** The text of the input field. */
    var inputValueText: String?
        get() = inputValue
        set(value) {
            inputValue = value
        }

    /** The contract the cell watches (its record code is the condition's conId). */
    val contractParam: ContractParam
        get() = ContractParam(orderConditionUIParam.conId)

    /** What the observers gathered for the cell, as the condition types read it. */
    val cellData: CellData
        get() = CellData(marketDataParam)

    data class ContractParam(val recordCode: String?)

    class OrderRules(val rulesResponse: OrderRulesResponse?, val isFailed: Boolean)

    class CellData(private val param: OrderConditionMarketDataParam) {
        /** The order rules of the cell's contract: null until they arrived or failed. */
        val orderRules: OrderRules?
            get() = param.conditionPriceRuleResult?.let { OrderRules(it.orderRulesResponse, it.isFailed) }

        /** Non-null once a market data update of the cell's record came in (the tracker stamps an id). */
        val marketData: OrderConditionMarketDataParam?
            get() = if (param.id != null) param else null

        val userMetricValueString: String?
            get() = param.dailyPnl

        val userMetricValueDouble: Double?
            get() = param.dailyPnlPercent?.toDoubleOrNull()

        val marginCushionString: String?
            get() = param.marginCushion
    }
}
