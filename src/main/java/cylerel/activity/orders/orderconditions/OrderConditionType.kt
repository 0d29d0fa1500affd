/*
 * Defines each kind of order condition the editor can offer as one enum constant, with a lookup
 * key, an icon resource id and overrides of a shared set of hooks. A new cell's editable
 * UiConditionParam comes from getInitialUIOrderConditionParam. Typed text is parsed into the
 * matching param field by saveInputCellValue, shown back by getInputCellValue and checked by
 * isInputCellFilled, while the input type, filters, placeholder, unit and label shape the input
 * field. Market-backed constants read the contract's record through
 * Control.getInstance().buildRecordByCode to prefill values and to build the market data text. The
 * prefill, the DAILY_PNL selector change and saveInputCellValue change the passed param or cell in
 * place. getCleanOrderConditionParamForResult copies only the fields a constant uses into a fresh
 * ConditionParam, and fromKey maps a stored key back to its constant.
 */
package cylerel.activity.orders.orderconditions

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import androidx.annotation.DrawableRes
import control.Control
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import resources.ColorIds2
import res.StringIds
import strings.ResourceStrings
import utils.DeviceUtils
import utils.NumberUtils

/**
 * key is the string fromKey matches against, so each constant's key must stay unique; the nine
 * keys below are all distinct. iconResId is passed straight through as the constant's icon
 * resource.
 */
enum class OrderConditionType(val key: String, @DrawableRes val iconResId: Int) {
    /**
     * Price condition on the contract's last price. It is the only constant using the
     * CONDITION_CELL_PRICE cell, and it is also the fallback of fromKey.
     */
    LAST_PRICE("LAST", ColorIds2.ICON_CONDITION) {
        // Gives null while no price is set. Otherwise it uses Double.toString, so a whole price
        // such as 101 shows as "101.0".
        private fun getPriceStringFromUi(param: UiConditionParam): String? {
            return param.price?.let {
                it.toString()
            }
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_PRICE
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.LAST_PRICE_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.LAST_PRICE_CONDITION_HEADER)
        }

        // Tells callers that tryPrefillInitialValueBasedOnCurrentMarketData below can fill the
        // cell from the record's last price.
        override fun supportsMarketDataInitialValue(): Boolean {
            return true
        }

        // Leaves the cell untouched and returns false when there is no conId or the record's last
        // price does not parse. On success the price is written both to the param and to the
        // visible text so they agree, e.g. a last price of "101.25" gives price 101.25 and text
        // "101.25".
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conId = cellItem.uiConditionParam.conId ?: return false
            val last = NumberUtils.parseDoubleOrNull(Control.getInstance().buildRecordByCode(conId).lastPrice())
                ?: return false
            cellItem.uiConditionParam.price = last
            cellItem.inputValueText = last.toString()
            return true
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable? {
            // The whole market data line comes from the shared formatter for the contract's
            // record; VOLUME, SHORTABLE_SHARES and FEE_RATE build their own text instead.
            val record = Control.getInstance().buildRecordByCode(item.uiConditionParam.conId)
            return DeviceUtils.MarketDataFormatter.marketDataSpannable(record, context)
        }

        // Empty or unparseable text such as "1.2.3" sets price to null, which makes
        // isInputCellFilled false until a number is typed.
        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            param.price = newValueString.toDoubleOrNull()
        }

        // A new price condition starts with the "<=" operator and no price; the price comes later
        // from typing or from the market data prefill.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            // Decimal keyboard without a sign flag, so negative prices cannot be typed.
            return (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            // Empty text rather than null when no price is set, unlike the base default.
            return getPriceStringFromUi(param) ?: ""
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            // Besides a price, the cell also needs triggerMethodId; no code in this enum sets it,
            // so a price alone never counts as filled.
            return param.price != null && param.triggerMethodId != null
        }

        override fun getConditionUnitStringSource(): ConditionUnitStringSource {
            // RECORD_CURRENCY makes the unit come from the record's currency, which is why
            // inputCellUnitString below returns null.
            return ConditionUnitStringSource.RECORD_CURRENCY
        }

        override fun inputCellUnitString(): String? {
            return null
        }

        // Holds the cell back until order rules have either answered or failed and both
        // triggerMethodId and market data are present; all other constants use the base default of
        // true.
        override fun isReadyToDisplay(item: ConditionCellItem): Boolean {
            //update the price only if the rules data is there. Otherwise show as is
            val isUpdatable = item.cellData.orderRules?.rulesResponse != null
                    || item.cellData.orderRules?.isFailed == true
            // Both values must be set as well: rules data alone, without market data, still gives
            // false.
            val dataIsSet = item.uiConditionParam.triggerMethodId != null
                    && item.cellData.marketData != null
            return isUpdatable && dataIsSet
        }

        // Keeps the four fields a price condition uses; every other ConditionParam field takes its
        // default, so leftovers from other condition kinds are dropped.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            return ConditionParam(
                conId = orderConditionParam.conId,
                valueOp = orderConditionParam.valueOp,
                price = orderConditionParam.price,
                triggerMethodId = orderConditionParam.triggerMethodId
            )
        }
    },
    /**
     * Percent change condition, a signed decimal value shown with a "%" unit.
     */
    CHANGE_PERCENT("CHANGE_PCT", ColorIds2.ICON_CONDITION) {
        // Formatting is left to NumberUtils.doubleToString; a null result becomes "" in
        // getInputCellValue.
        private fun getChangePercentStringFromUi(param: UiConditionParam): String? {
            return NumberUtils.doubleToString(param.changePercent)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.CHANGE_PERCENT_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.CHANGE_PERCENT_CONDITION_HEADER)
        }

        override fun inputCellUnitString(): String? {
            return "%"
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable? {
            val record = Control.getInstance().buildRecordByCode(item.uiConditionParam.conId)
            return DeviceUtils.MarketDataFormatter.marketDataSpannable(record, context)
        }

        // Stores whatever NumberUtils.parseDoubleOrNull yields for the text, so a null result
        // clears the value and isInputCellFilled turns false.
        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            param.changePercent = NumberUtils.parseDoubleOrNull(newValueString)
        }

        override fun conditionCellItemInputLabel(): String? {
            return ResourceStrings.getString(StringIds.CHANGE_PERCENT_INPUT_LABEL)
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            // The signed flag lets the user type negative changes, e.g. -2.5 for a drop, alongside
            // decimals.
            return (InputType.TYPE_CLASS_NUMBER
                    or InputType.TYPE_NUMBER_VARIATION_NORMAL
                    or InputType.TYPE_NUMBER_FLAG_SIGNED
                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            return getChangePercentStringFromUi(param) ?: ""
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.changePercent != null
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            // Placeholder shown while the field is empty; it is not stored in the param.
            return "0.00"
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps conId, valueOp and changePercent only.
            return ConditionParam(
                conId = orderConditionParam.conId,
                valueOp = orderConditionParam.valueOp,
                changePercent = orderConditionParam.changePercent
            )
        }
    },
    /**
     * Volume condition as a whole number of at least 1. It has no operator selector but still
     * starts with ">=".
     */
    VOLUME("VOL", ColorIds2.ICON_CONDITION) {
        private fun getVolumeStringFromUi(param: UiConditionParam): String? {
            // Gives null while no volume is set, which getInputCellValue turns into "".
            return param.volume?.let {
                it.toString()
            }
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.VOLUME_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.VOLUME_CONDITION_HEADER)
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            return getVolumeStringFromUi(param) ?: ""
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.volume != null
        }

        override fun supportsMarketDataInitialValue(): Boolean {
            return true
        }

        override fun hasGteLteSelector(): Boolean {
            // Hides the >= / <= selector, so the ">=" set in getInitialUIOrderConditionParam stays
            // as the operator.
            return false
        }

        // Leaves the cell untouched and returns false when there is no conId or the record has no
        // volume. Otherwise the volume is turned into an Int and written to both the param and the
        // visible text.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conId = cellItem.uiConditionParam.conId ?: return false
            val volume = Control.getInstance().buildRecordByCode(conId).volume()
                ?: return false
            val intVolume = volume.toInt()
            cellItem.uiConditionParam.volume = intVolume
            cellItem.inputValueText = intVolume.toString()
            return true
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): SpannableString {
            // With no volume in the record the market data text is an empty SpannableString.
            val volumeString =
                Control.getInstance().buildRecordByCode(item.uiConditionParam.conId).volume()
                    ?: return SpannableString("")
            val intVolume = volumeString.toInt()
            // Grouped with the device's default locale, e.g. 1234567 becomes "1,234,567" in an
            // English locale.
            val formattedString = NumberFormat.getInstance(Locale.getDefault()).format(intVolume)
            return SpannableString(formattedString)
        }

        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            // Empty text, decimals or numbers beyond Int range, e.g. "2147483648", become null and
            // leave the cell unfilled.
            param.volume = newValueString.toIntOrNull()
        }

        override fun conditionCellItemInputLabel(): String? {
            return ResourceStrings.getString(StringIds.VOLUME_INPUT_LABEL)
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = ">=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            // Plain integer keyboard: no sign and no decimal point.
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            return "1"
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UiConditionParam): List<InputFilter>? {
            // The range handed to the filter is 1 to 2147483646, one below Int.MAX_VALUE.
            return listOf<InputFilter>(IntRangeInputFilter(1..Integer.MAX_VALUE - 1))
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps conId, valueOp and volume only.
            return ConditionParam(
                conId = orderConditionParam.conId,
                valueOp = orderConditionParam.valueOp,
                volume = orderConditionParam.volume
            )
        }
    },
    /**
     * Shortable shares condition: a whole share count, shown with a unit string from resources.
     */
    SHORTABLE_SHARES("SS", ColorIds2.ICON_CONDITION) {
        private fun getShortableSharesStringFromUi(param: UiConditionParam): String? {
            // Gives null while no count is set, which getInputCellValue turns into "".
            return param.shortableShares?.let {
                it.toString()
            }
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.SHORTABLE_SHARES_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.SHORTABLE_SHARES_CONDITION_HEADER)
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            return getShortableSharesStringFromUi(param) ?: ""
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.shortableShares != null
        }

        override fun supportsMarketDataInitialValue(): Boolean {
            return true
        }

        // Same pattern as VOLUME: false and no change without a conId or a shortable shares value;
        // otherwise the Int value goes to both the param and the text.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conId = cellItem.uiConditionParam.conId ?: return false
            val shortableSharesString =
                Control.getInstance().buildRecordByCode(conId).shortableShares() ?: return false

            val intShortableShares = shortableSharesString.toInt()
            cellItem.uiConditionParam.shortableShares = intShortableShares
            cellItem.inputValueText = intShortableShares.toString()
            return true
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable? {
            // The builder is created before the lookup so the early return below hands back an
            // empty text.
            val shortableSharesSpannable = SpannableStringBuilder("")
            val shortableSharesString =
                Control.getInstance().buildRecordByCode(item.uiConditionParam.conId).shortableShares()
                    ?: return shortableSharesSpannable
            val intShortableShares = shortableSharesString.toInt()
            val formattedString =
                NumberFormat.getInstance(Locale.getDefault()).format(intShortableShares)
            // Builds "count unit", e.g. 5000 becomes "5,000" plus a space plus the
            // SHORTABLE_SHARES_UNIT string.
            shortableSharesSpannable.append(formattedString)
            shortableSharesSpannable.append(" ")
            shortableSharesSpannable.append(inputCellUnitString())
            return shortableSharesSpannable
        }

        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            // Non-integer or out-of-range text becomes null, like VOLUME.
            param.shortableShares = newValueString.toIntOrNull()
        }

        override fun conditionCellItemInputLabel(): String? {
            return ResourceStrings.getString(StringIds.SHORTABLE_SHARES_INPUT_LABEL)
        }

        override fun inputCellUnitString(): String? {
            return ResourceStrings.getString(StringIds.SHORTABLE_SHARES_UNIT)
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            return "1"
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UiConditionParam): List<InputFilter>? {
            // Same range as VOLUME: 1 to 2147483646.
            return listOf<InputFilter>(IntRangeInputFilter(1..Integer.MAX_VALUE - 1))
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps conId, valueOp and shortableShares only.
            return ConditionParam(
                conId = orderConditionParam.conId,
                valueOp = orderConditionParam.valueOp,
                shortableShares = orderConditionParam.shortableShares
            )
        }
    },
    /**
     * Fee rate condition: a signed decimal percent, stored in feeRatePercent.
     */
    FEE_RATE("FR", ColorIds2.ICON_CONDITION) {
        private fun getFeeRateStringFromUi(param: UiConditionParam): String? {
            return NumberUtils.doubleToString(param.feeRatePercent)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.FEE_RATE_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.FEE_RATE_CONDITION_HEADER)
        }

        override fun inputCellUnitString(): String? {
            return "%"
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): SpannableString {
            // The record's fee rate is shown as given, with no number formatting, and as empty
            // text when absent.
            val feeRate =
                Control.getInstance().buildRecordByCode(item.uiConditionParam.conId).feeRate() ?: ""
            return SpannableString(feeRate)
        }

        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            // Stores the NumberUtils.parseDoubleOrNull result for the text, clearing the value
            // when that result is null.
            param.feeRatePercent = NumberUtils.parseDoubleOrNull(newValueString)
        }

        override fun conditionCellItemInputLabel(): String? {
            return ResourceStrings.getString(StringIds.FEE_RATE_INPUT_LABEL)
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            return (InputType.TYPE_CLASS_NUMBER
                    or InputType.TYPE_NUMBER_VARIATION_NORMAL
                    or InputType.TYPE_NUMBER_FLAG_SIGNED
                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            return getFeeRateStringFromUi(param) ?: ""
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.feeRatePercent != null
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            return "0.00"
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps conId, valueOp and feeRatePercent only.
            return ConditionParam(
                conId = orderConditionParam.conId,
                valueOp = orderConditionParam.valueOp,
                feeRatePercent = orderConditionParam.feeRatePercent
            )
        }
    },
    /**
     * Instruments traded condition. It overrides none of the input-cell hooks, so it gets the base
     * defaults: null value, input type -1, no filters and null from isInputCellFilled.
     */
    INSTRUMENTS_TRADED("INST_TRADED", ColorIds2.ICON_CONDITION) {
        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.INSTRUMENTS_TRADED_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.INSTRUMENTS_TRADED_CONDITION_HEADER)
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            // Starts with trade exchange "ANY" and no operator, since this constant has no
            // selector.
            return UiConditionParam(
                contractTimeZoneString = contractTimeZoneString,
                tradeExchange = "ANY"
            )
        }

        override fun hasGteLteSelector(): Boolean {
            return false
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps only the trade symbol, exchange and security type; conId and valueOp are
            // dropped.
            return ConditionParam(
                tradeSymbol = orderConditionParam.tradeSymbol,
                tradeExchange = orderConditionParam.tradeExchange,
                tradeSecType = orderConditionParam.tradeSecType
            )
        }
    },
    /**
     * Daily P&L condition: a whole number whose allowed sign follows the operator, negative for
     * "<=" and positive otherwise.
     */
    DAILY_PNL("DAILY_PNL", ColorIds2.ICON_USER_METRICS) {
        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.DAILY_PNL_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.DAILY_PNL_CONDITION_HEADER)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            // Only "<=" gets the signed keyboard, because its allowed range is negative; any other
            // operator, including null, gets the unsigned one.
            return if (uiOrderConditionParam.valueOp == "<=") {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                InputType.TYPE_CLASS_NUMBER
            }
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UiConditionParam): List<InputFilter>? {
            // Zero is outside both ranges: "<=" allows Int.MIN_VALUE to -1 and any other operator
            // 1 to Int.MAX_VALUE.
            return listOf<InputFilter>(
                IntRangeInputFilter(
                    when (uiOrderConditionParam.valueOp) {
                        "<=" -> {
                            //lte (<=)
                            Int.MIN_VALUE..-1
                        }
                        else -> {
                            //gte (>=)
                            1..Int.MAX_VALUE
                        }
                    }
                )
            )
        }

        override fun toolSearchRequired(): Boolean {
            return false
        }

        // Changes and returns the same cell. A null value only clears the text. Otherwise the
        // value is kept or negated depending on gte, e.g. with gte false, 7 stays 7 and -7 becomes
        // 7. Zero fails both checks below and goes through the negation, staying 0 but with its
        // text rewritten to "0".
        override fun changeConditionCellItemBasedOnNewSelectorValue(
            conditionCellItem: ConditionCellItem,
            gte: Boolean
        ): ConditionCellItem {
            val inputValue = conditionCellItem.uiConditionParam.dailyPnl
            if (inputValue == null) {
                conditionCellItem.inputValueText = ""
                return conditionCellItem
            }

            // A value whose sign already fits the selector stays as it is, any other value is negated
            if ((gte && inputValue < 0) || (!gte && inputValue > 0)) {
                return conditionCellItem
            }

            // Negating Int.MIN_VALUE would overflow, so it becomes Int.MAX_VALUE
            val newValue = if (inputValue == Int.MIN_VALUE) Int.MAX_VALUE else inputValue * -1
            // Param and text are written together so the field shows the stored value.
            conditionCellItem.uiConditionParam.dailyPnl = newValue
            conditionCellItem.inputValueText = newValue.toString()
            return conditionCellItem
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            // Empty text while no value is set.
            return param.dailyPnl?.let {
                it.toString()
            } ?: ""
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps valueOp and dailyPnl only; there is no conId, matching toolSearchRequired
            // returning false.
            return ConditionParam(
                valueOp = orderConditionParam.valueOp,
                dailyPnl = orderConditionParam.dailyPnl
            )
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.dailyPnl != null
        }

        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            // "-" alone, "12.5" or out-of-range text become null.
            param.dailyPnl = newValueString.toIntOrNull()
        }

        override fun userMetricsHintText(): String? {
            return ResourceStrings.getString(StringIds.DAILY_PNL_HINT)
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            // The placeholder follows the sign rule: "-1" for "<=", "1" otherwise, each the
            // closest value to zero the filter allows.
            return if (uiOrderConditionParam.valueOp == "<=") {
                "-1"
            } else {
                "1"
            }
        }

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): SpannableStringBuilder {
            // Built from the user metric values stored in the cell data, not from a contract
            // record.
            return DeviceUtils.MarketDataFormatter.userMetricSpannable(
                context,
                item.cellData.userMetricValueString,
                item.cellData.userMetricValueDouble
            )
        }

        override fun getConditionUnitStringSource(): ConditionUnitStringSource {
            // MARKET_DATA makes the unit come from the market data side rather than from the
            // param.
            return ConditionUnitStringSource.MARKET_DATA
        }
    },
    /**
     * Margin cushion condition: a whole percent from 1 to 99, read from the account rather than a
     * contract, so no tool search is needed.
     */
    MARGIN_CUSHION("MARGIN_C", ColorIds2.ICON_USER_METRICS) {
        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.MARGIN_CUSHION_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.MARGIN_CUSHION_CONDITION_HEADER)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            return UiConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UiConditionParam): List<InputFilter>? {
            // Keeps typed values between 1 and 99.
            return listOf<InputFilter>(
                IntRangeInputFilter(1..99)
            )
        }

        override fun inputCellUnitString(): String? {
            return "%"
        }

        override fun toolSearchRequired(): Boolean {
            return false
        }

        override fun getInputCellValue(param: UiConditionParam): String? {
            // Empty text while no percent is set.
            return param.marginCushionPercent?.let {
                it.toString()
            } ?: ""
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps valueOp and marginCushionPercent only.
            return ConditionParam(
                valueOp = orderConditionParam.valueOp,
                marginCushionPercent = orderConditionParam.marginCushionPercent
            )
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            return param.marginCushionPercent != null
        }

        override fun saveInputCellValue(param: UiConditionParam, newValueString: String) {
            // Non-integer text such as "5.5" becomes null.
            param.marginCushionPercent = newValueString.toIntOrNull()
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
            return "1"
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableString {
            // Shows the cell data's margin cushion string as is, or empty text when absent.
            return SpannableString(item.cellData.marginCushionString ?: "")
        }
    },
    /**
     * Date and time condition. It has no text input hooks, so it is filled through its date and
     * time fields rather than saveInputCellValue.
     */
    DATE_TIME("DATETIME", ColorIds2.ICON_DATE_TIME) {
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam {
            // ZoneId.of throws DateTimeException for an unknown or malformed zone id, so
            // contractTimeZoneString must be a valid zone id.
            val zoneId = ZoneId.of(contractTimeZoneString)
            val localDate = LocalDate.now(zoneId)
            val localTime = LocalTime.now(zoneId)
            // The round trip through ZonedDateTime gives the same date as localDate.plusDays(1):
            // at any time on day D in the contract's zone, the default date is D + 1.
            val defaultDate = ZonedDateTime.of(localDate, localTime, zoneId)
                .toLocalDateTime()
                .plusDays(1)
                .toLocalDate()
            // The default time is fixed at 12:00 whatever the current time.
            val defaultTime = LocalTime.NOON
            return UiConditionParam(
                valueOp = "<=",
                date = defaultDate,
                time = defaultTime,
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun availableConditionRowTitle(): String {
            return ResourceStrings.getString(StringIds.DATE_TIME_CONDITION_TITLE)
        }

        override fun conditionCellItemHeader(): String {
            return ResourceStrings.getString(StringIds.DATE_TIME_CONDITION_HEADER)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME
        }

        override fun hasGteLteSelector(): Boolean {
            return false
        }

        override fun toolSearchRequired(): Boolean {
            return false
        }

        override fun isInputCellFilled(param: UiConditionParam): Boolean {
            // Both halves must be set; a date without a time does not count as filled.
            return param.date != null && param.time != null
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam {
            // Keeps valueOp and dateTime only; the UI param's separate date and time are not
            // copied here.
            return ConditionParam(
                valueOp = orderConditionParam.valueOp,
                dateTime = orderConditionParam.dateTime
            )
        }
    };

    /**
     * Picks the cell layout: LAST_PRICE uses the price cell, the four other market constants the
     * tool-with-label cell, DAILY_PNL and MARGIN_CUSHION the user metrics cell, and the last two
     * constants their own cells.
     */
    abstract fun itemViewType(): IConditionItem.ConditionItemType

    /** The editable param a new cell of this type starts with. */
    abstract fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiConditionParam

    /** The param as the conditions result carries it: only the fields this type uses. */
    abstract fun getCleanOrderConditionParamForResult(orderConditionParam: ConditionParam): ConditionParam

    /**
     * Should the selector [>=] be shown
     */
    open fun hasGteLteSelector(): Boolean {
        // VOLUME, INSTRUMENTS_TRADED and DATE_TIME return false; the rest keep this default.
        return true
    }

    open fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, gte: Boolean): ConditionCellItem {
        // By default the cell comes back unchanged; only DAILY_PNL overrides this.
        return conditionCellItem
    }

    /**
     * Title of the row listing a condition that can be added; every constant reads it from string
     * resources.
     */
    abstract fun availableConditionRowTitle(): String
    /**
     * Header of a condition cell, also read from string resources by every constant.
     */
    abstract fun conditionCellItemHeader(): String

    /**
     * If true the value is pre-filled based on current market data.
     */
    open fun supportsMarketDataInitialValue(): Boolean {
        // LAST_PRICE, VOLUME and SHORTABLE_SHARES return true.
        return false
    }

    /**
     * If prefill is available, fill the value
     * This is used when [supportsMarketDataInitialValue] is true
     */
    open fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
        // The false default means nothing was filled; the three constants with market data prefill
        // override it.
        return false
    }

    /**
     * Text shown in the input cell for the current condition value
     */
    open fun getInputCellValue(param: UiConditionParam): String? {
        // INSTRUMENTS_TRADED and DATE_TIME keep this null; all others return "" rather than null
        // when empty.
        return null
    }

    /**
     * [InputType] flags of the input cell, -1 if none
     */
    open fun inputCellInputType(uiOrderConditionParam: UiConditionParam): Int {
        // INSTRUMENTS_TRADED and DATE_TIME keep this default.
        return -1
    }

    open fun getInputCellInputFilters(uiOrderConditionParam: UiConditionParam): List<InputFilter>? {
        // Null means no input filters; VOLUME, SHORTABLE_SHARES, DAILY_PNL and MARGIN_CUSHION
        // supply an IntRangeInputFilter.
        return null
    }

    open fun inputCellPlaceHolderText(uiOrderConditionParam: UiConditionParam): String? {
        // Null means no placeholder; it is set by CHANGE_PERCENT and FEE_RATE ("0.00"), VOLUME,
        // SHORTABLE_SHARES and MARGIN_CUSHION ("1") and DAILY_PNL.
        return null
    }

    /**
     * For example price would be AUD in "Price [>=] 3 AUD". Returns null if no such field
     */
    open fun inputCellUnitString(): String? {
        // CHANGE_PERCENT, FEE_RATE and MARGIN_CUSHION return "%" and SHORTABLE_SHARES a resource
        // string; LAST_PRICE returns null.
        return null
    }

    open fun conditionCellItemInputLabel(): String? {
        // Null means no input label; only CHANGE_PERCENT, VOLUME, SHORTABLE_SHARES and FEE_RATE
        // supply one.
        return null
    }

    open fun isReadyToDisplay(item: ConditionCellItem): Boolean {
        // Only LAST_PRICE holds its cell back.
        return true
    }

    /**
     * Converts the input value string to the actual value and stores it in [param]
     */
    open fun saveInputCellValue(param: UiConditionParam, newValueString: String) {

    }

    open fun isInputCellFilled(param: UiConditionParam): Boolean? {
        // Null here means the question does not apply; only INSTRUMENTS_TRADED keeps this default,
        // while every other constant returns true or false.
        return null
    }

    /**
     * Switches between getting string from market data and from condition param
     */
    open fun getConditionUnitStringSource(): ConditionUnitStringSource {
        // Only LAST_PRICE and DAILY_PNL pick another source.
        return ConditionUnitStringSource.NORMAL
    }

    /**
     * Get the value for market data string
     */
    open fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable? {
        // INSTRUMENTS_TRADED and DATE_TIME keep null.
        return null
    }

    /**
     * Hint text shown for user metrics conditions
     */
    open fun userMetricsHintText(): String? {
        // Only DAILY_PNL supplies a hint, so MARGIN_CUSHION shows none.
        return null
    }

    /**
     * Tool search should be possible only in certain condition types.
     */
    open fun toolSearchRequired(): Boolean {
        // DAILY_PNL, MARGIN_CUSHION and DATE_TIME return false.
        return true
    }

    companion object {
        /**
         * Scans the constants in declaration order with a case-sensitive match, e.g. "VOL" gives
         * VOLUME.
         */
        fun fromKey(key: String): OrderConditionType {
            OrderConditionType.values().forEach {
                if (it.key == key) {
                    return it
                }
            }
            // Any unmatched key, including "" or "vol", silently becomes LAST_PRICE instead of
            // failing.
            return LAST_PRICE
        }
    }
}
