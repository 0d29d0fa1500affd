package utils

import control.Control

/**
 * The user's trading session with the broker, as it is now: open while logged in and connected; trading in it is
 * allowed while it is open, trading is enabled for the user and the session is not read-only.
 */
object TradingSessions {

    class Session(val isOpen: Boolean, private val tradingAllowed: Boolean) {
        fun canTrade(): Boolean = isOpen && tradingAllowed
    }

    @JvmStatic
    val currentSession: Session
        get() {
            val control = Control.getInstance()
            return Session(control.isLoggedIn() && control.isConnected(), control.isTradingEnabled() && !control.needsRoRwSwitch())
        }
}
