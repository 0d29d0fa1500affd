/*
 * Row models for the unlimited trades table, built as a sealed hierarchy with three kinds: a
 * trade, an account header and a date header. Each kind returns a fixed Type constant from
 * getRowType(), so callers can branch on that constant.
 */
package cylerel.activity.trades.unlimited

import model.BaseColumnModel
import java.util.Date
import ws.services.AggTradeDataService.AggTradeData

sealed class UnlimitedTradesRow : BaseColumnModel() {
    abstract fun getRowType(): Type

    enum class Type {
        TRADE, ACCOUNT_HEADER, DATE_HEADER
    }

    class TradeRow(val trade: AggTradeData) : UnlimitedTradesRow() {

        override fun getRowType(): Type {
            return Type.TRADE
        }
    }

    class AccountHeaderRow(val account: String) : UnlimitedTradesRow() {

        override fun getRowType(): Type {
            return Type.ACCOUNT_HEADER
        }
    }

    class DateHeaderRow(val date: Date) : UnlimitedTradesRow() {

        /**
         * Starts at 0.0 and is mutable, so it is filled in after the header is constructed.
         */
        var amount: Double = 0.0

        override fun getRowType(): Type {
            return Type.DATE_HEADER
        }
    }
}
