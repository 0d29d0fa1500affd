/*
 * Converts condition parameters between the stored ConditionParam form, which keeps the date and
 * time as one epoch-millisecond value, and a UI form that splits them into a local date and time
 * in the contract's time zone. Every other field passes through unchanged, in the same order, in
 * both directions.
 */
package cylerel.activity.orders.orderconditions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Every field is mutable, and only the time zone string has no default; both conversions need it.
 */
data class UIOrderConditionParam(
    var conId: String? = null,
    var valueOp: String? = null,
    var price: Double? = null,
    var triggerMethodId: String? = null,
    var changePercent: Double? = null,
    var volume: Int? = null,
    var shortableShares: Int? = null,
    var feeRatePercent: Double? = null,
    var dailyPnl: Int? = null,
    var marginCushionPercent: Int? = null,
    var date: LocalDate? = null,
    var time: LocalTime? = null,
    var contractTimeZoneString: String,
    var tradeSymbol: String? = null,
    var tradeExchange: String? = null,
    var tradeSecType: String? = null,
) {
    /** The condition's contract ("conid@exchange"), as the managers name it. */
    val conditionCondIdEx: String?
        get() = conId


    companion object {
        /**
         * For example, dateTime 0 with zone "UTC" gives date 1970-01-01 and time 00:00.
         */
        fun fromConditionParam(orderConditionParam: ConditionParam, contractTimeZoneString: String): UIOrderConditionParam {

            // A null dateTime leaves both date and time null. An unknown zone id makes ZoneId.of
            // throw.
            val time = orderConditionParam.dateTime?.let {
                Instant.ofEpochMilli(it).atZone(ZoneId.of(contractTimeZoneString))
            }

            // Arguments are positional, so their order must follow the constructor's parameter
            // list. Date and time come from the same zoned instant.
            return UIOrderConditionParam(
                orderConditionParam.conId,
                orderConditionParam.valueOp,
                orderConditionParam.price,
                orderConditionParam.triggerMethodId,
                orderConditionParam.changePercent,
                orderConditionParam.volume,
                orderConditionParam.shortableShares,
                orderConditionParam.feeRatePercent,
                orderConditionParam.dailyPnl,
                orderConditionParam.marginCushionPercent,
                time?.toLocalDate(),
                time?.toLocalTime(),
                contractTimeZoneString,
                orderConditionParam.tradeSymbol,
                orderConditionParam.tradeExchange,
                orderConditionParam.tradeSecType,)
        }

        /**
         * A dateTime is written only when both date and time are set; if either is missing, the
         * result is null.
         */
        fun toConditionParam(uiOrderConditionParam: UIOrderConditionParam): ConditionParam =
            ConditionParam(
                uiOrderConditionParam.conId,
                uiOrderConditionParam.valueOp,
                uiOrderConditionParam.price,
                uiOrderConditionParam.triggerMethodId,
                uiOrderConditionParam.changePercent,
                uiOrderConditionParam.volume,
                uiOrderConditionParam.shortableShares,
                uiOrderConditionParam.feeRatePercent,
                uiOrderConditionParam.dailyPnl,
                uiOrderConditionParam.marginCushionPercent,
                if (uiOrderConditionParam.date != null && uiOrderConditionParam.time != null) {
                    // Date and time are read in the contract's zone, and the switch to UTC keeps
                    // the same instant. toEpochSecond()*1000 drops sub-second parts, so
                    // 00:00:00.750 UTC gives 0, and a round trip loses milliseconds.
                    ZonedDateTime.of(
                        uiOrderConditionParam.date,
                        uiOrderConditionParam.time,
                        ZoneId.of(uiOrderConditionParam.contractTimeZoneString)
                    )
                        .withZoneSameInstant(ZoneId.of("UTC"))
                        .toEpochSecond() * 1000
                } else null,
                uiOrderConditionParam.tradeSymbol,
                uiOrderConditionParam.tradeExchange,
                uiOrderConditionParam.tradeSecType
            )
    }
}
