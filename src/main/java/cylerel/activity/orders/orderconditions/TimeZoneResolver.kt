/*
 * Resolves a contract's time zone through MarketDataFormatter and falls back to the device default
 * if no answer arrives within three seconds. Whichever of the callback and the timeout runs first
 * reports to the listener and sets isResolved, so the other is ignored. A timeout adds the
 * contract to the shared pendingContracts set, and later resolvers for that contract report the
 * default at once until clearPendingContracts empties it.
 */
package cylerel.activity.orders.orderconditions

import cylerel.shared.app.BaseTwsPlatform
import utils.MarketDataFormatter
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class TimeZoneResolver(private val contractConIdEx: String, private val listener: TimeZoneListener) {
    companion object {
        private val pendingContracts = mutableSetOf<String>()
        @JvmStatic
        fun clearPendingContracts() {
            pendingContracts.clear()
        }
    }

    private var isResolved = false

    private val timer = Timer()

    interface TimeZoneListener {
        fun onTimeZoneResolved(timeZone: OrderConditionsAsyncParams)
    }

    private val defaultTimeZone = OrderConditionsAsyncParams(timeZone = TimeZone.getDefault().id)

    private val timeoutTask = object : TimerTask() {
        override fun run() {
            timer.cancel()
            BaseTwsPlatform.h {
                if (!isResolved) {
                    isResolved = true
                    pendingContracts.add(contractConIdEx)
                    listener.onTimeZoneResolved(defaultTimeZone)
                }
            }
        }
    }

    fun start() {
        if (pendingContracts.contains(contractConIdEx)) {
            // an earlier resolution for this contract timed out, so the default time zone is reported at once
            isResolved = true
            listener.onTimeZoneResolved(defaultTimeZone)
        }
        // After an immediate default, the timeout and the resolve call still run, but isResolved
        // turns both into no-ops.
        timer.schedule(timeoutTask, 3000)

        MarketDataFormatter.resolveTimeZone(contractConIdEx) { timeZone ->
            if (!isResolved) {
                isResolved = true
                timer.cancel()
                listener.onTimeZoneResolved(OrderConditionsAsyncParams(timeZone))
            }
        }

    }
}
