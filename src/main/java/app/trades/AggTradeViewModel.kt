/*
 * Holds one day's aggregated trades as LiveData for the UI. Activation requests today's trades,
 * keeps the returned subscription id and stamps lastUpdated; the listener sums realized P&L and
 * posts trades, filter flag, count and total together on the UI thread. Deactivation removes every
 * kept id from the service before the base class deactivates.
 */
package app.trades

import androidx.lifecycle.MutableLiveData
import app.orders.TradeFilter
import app.valredex.BaseOrdersSubscription
import cylerel.shared.activity.base.BaseSubscription
import java.util.Calendar
import java.util.HashSet
import utils.DateFormats
import ws.services.AggTradeDataService

class AggTradeViewModel(subscriptionKey: BaseSubscription.SubscriptionKey) : BaseOrdersSubscription(subscriptionKey) {
    val trades = MutableLiveData<List<AggTradeDataService.AggTradeData>>()

    val filterState = MutableLiveData<Boolean>()

    val tradeCount = MutableLiveData<Int>()

    val lastUpdated = MutableLiveData<String>()

    val pnl = MutableLiveData<Double>()

    val pnlVisible = MutableLiveData<Boolean>()

    private val subscriptionIds = HashSet<String>()
    private val tradeListener = object : AggTradeDataService.AggTradeDataListener {
        override fun onTrades(trades: List<AggTradeDataService.AggTradeData>, filtered: Boolean) {
            var pnl = 0.0
            // Summed before posting: realized values 12.5 and -4.0 post a pnl of 8.5, and an empty
            // list posts 0.0.
            trades.forEach { pnl += it.realizedPnl }
            postToUi {
                this@AggTradeViewModel.trades.value = trades
                filterState.value = filtered
                tradeCount.value = trades.size
                this@AggTradeViewModel.pnl.value = pnl
            }
        }

        override fun onError(message: String?) {
            logger().log(".requestTrades.onError message=$message")
        }
    }

    /**
     * Ignores the filter and reports success.
     */
    override fun setFilter(filter: TradeFilter?, l: Boolean): Boolean {
        return true
    }

    override fun onActivate() {
        super.onActivate()
        val now = Calendar.getInstance().time
        // The same instant is passed as start and end; a null id is not stored, so there is
        // nothing to remove for it later.
        val tradeSubId = AggTradeDataService.getInstance().requestTradesForDay(now, now, tradeListener)
        if (tradeSubId != null) {
            subscriptionIds.add(tradeSubId)
        }
        lastUpdated.value = DateFormats.DATE_FORMAT.format(now)
    }

    override fun onDeactivate() {
        val wss = AggTradeDataService.getInstance()
        subscriptionIds.forEach { wss.removeCommand(it) }
        subscriptionIds.clear()
        super.onDeactivate()
    }

}
