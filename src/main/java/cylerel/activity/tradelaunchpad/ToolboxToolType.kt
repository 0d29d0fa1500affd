package cylerel.activity.tradelaunchpad

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cylerel.app.R

/**
 * The tools of the trade launchpad's toolbox grid, in the order shown. A tool without a label or
 * icon keeps what its item layout defines (BUY and SELL have layouts of their own).
 */
enum class ToolboxToolType(@StringRes val string: Int?, @DrawableRes val iconRes: Int?) {
    BUY(R.string.BUY, null),
    SELL(R.string.SELL, null),
    OPTION_CHAIN(R.string.TOOLBOX_OPTION_CHAIN, null),
    OPTION_WIZARD(R.string.TOOLBOX_OPTION_WIZARD, null),
    STOCK_SCANNER(R.string.TOOLBOX_STOCK_SCANNER, null),
    ADVANCED_SCANNER(R.string.TOOLBOX_ADVANCED_SCANNER, null),
    EVENT_CALENDAR(R.string.TOOLBOX_EVENT_CALENDAR, null),
    BOOK_TRADER(R.string.TOOLBOX_BOOK_TRADER, null),
    RECURRING_INVESTMENT(R.string.TOOLBOX_RECURRING_INVESTMENT, null),
    EVENT_TRADER(R.string.TOOLBOX_EVENT_TRADER, null),
    TAX_OPTIMIZER(R.string.TOOLBOX_TAX_OPTIMIZER, null),
    CRYPTO_PLUS(R.string.TOOLBOX_CRYPTO_PLUS, null),
    IPO_SUBSCRIPTIONS(R.string.TOOLBOX_IPO_SUBSCRIPTIONS, null),
    ASK_IBOT(R.string.ASK_IBOT_TXT, null),
    TRADING_ASSISTANT(R.string.TOOLBOX_TRADING_ASSISTANT, null),
    TRADING_SETTINGS(R.string.TRADING_SETTINGS, null),
    IA_PORTFOLIOS(R.string.TOOLBOX_IA_PORTFOLIOS, null);

    companion object {
        /** The tools the toolbox shows, in grid order. */
        @JvmStatic
        fun tools(): List<ToolboxToolType> = entries
    }
}
