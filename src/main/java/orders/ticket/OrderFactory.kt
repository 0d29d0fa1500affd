/*
 * Turns the values held in an OrderDataParcelable into OrderDetails through OrderDetails.create,
 * either as a normal order or as a swap order. createOrder reads account, currency, order type,
 * prices and flags from the arguments and keeps a usable permanent id; createSwapOrder fixes most
 * fields and stores the swap target as the algo strategy. Both give each order an id from the
 * current time in milliseconds, so two orders made in the same millisecond get the same id.
 */
package orders.ticket

import cylerel.shared.activity.orders.OrderDataParcelable
import cylerel.shared.util.BaseUIUtil

import orders.OrderDetails
import orders.OrderTypeToken
import orders.TimeInForce

import util.StringUtils

import utils.LogUtils
import utils.NumberUtils

abstract class OrderFactory {
    companion object {
        fun createOrder(
            arguments: OrderDataParcelable,
            symbol: String?,
            side: Char,
            outsideRth: Boolean
        ): OrderDetails {
            val parentOrderId: Long? = null
            var permId: Long? = arguments.orderId()
            // An order id that LogUtils.isZeroOrMaxLong flags is treated as absent, so permId ends
            // up null.
            if (permId != null && LogUtils.isZeroOrMaxLong(permId)) {
                permId = null
            }
            val ocaGroup: String? = null
            val account = arguments.account()
            val currency = arguments.currency()
            // allOrNone() must not be null here or the call throws; the string becomes true only
            // for "true" in any letter case, and anything else gives false.
            val allOrNoneString = arguments.allOrNone()!!
            val allOrNone = allOrNoneString.toBoolean()
            val orderType = OrderTypeToken.findByCode(arguments.orderType())
            // Unparsable or unused prices fall back to Double.MAX_VALUE
            val limitPrice =
                if (orderType.isLimitPriced) (NumberUtils.parseNumber(
                    BaseUIUtil.cleanNumber(
                        arguments.limitPrice()
                    )
                ) ?: Double.MAX_VALUE).toDouble() else Double.MAX_VALUE
            val stopPrice =
                if (orderType.isStopFamily) (NumberUtils.parseNumber(
                    BaseUIUtil.cleanNumber(
                        arguments.stopPrice()
                    )
                ) ?: Double.MAX_VALUE).toDouble() else Double.MAX_VALUE
            val fatString = arguments.fat()
            // Unlike allOrNone, a missing fat string is allowed and yields null.
            val fat = fatString?.toBoolean()
            val tif = BaseUIUtil.parseDouble(account)
            val ordId = System.currentTimeMillis().toString()
            val inCash: Boolean = arguments.isInCash()
            val order = OrderDetails.create(
                arguments.action(),
                symbol,
                tif,
                null,
                parentOrderId?.toDouble(),
                ocaGroup,
                orderType,
                side,
                limitPrice,
                stopPrice,
                ordId,
                null,
                currency,
                outsideRth,
                allOrNone,
                null,
                fat,
                inCash
            )
            order.permId = permId
            return order
        }

        fun createSwapOrder(
            arguments: OrderDataParcelable,
            symbol: String?,
            swapTarget: String?
        ): OrderDetails {
            val account = arguments.account()
            val ordId = System.currentTimeMillis().toString()
            // Swap orders are always market orders on side 'S' with no limit or stop price, using
            // Double.MAX_VALUE for both.
            val order = OrderDetails.create(
                arguments.action(),
                symbol,
                BaseUIUtil.parseDouble(account),
                null,
                null,
                null,
                OrderTypeToken.MARKET,
                'S',
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                ordId,
                null,
                TimeInForce.DAY.code,
                false,
                null,
                null,
                false,
                false
            )

            // A missing target only logs an error; the order is still returned, with algoStrategy
            // left as create set it.
            if (StringUtils.isNotEmpty(swapTarget)) {
                order.algoStrategy = swapTarget
            } else {
                LogUtils.logError("Trying to create Swap order, but target conidEx is missing.")
            }
            return order
        }
    }
}
