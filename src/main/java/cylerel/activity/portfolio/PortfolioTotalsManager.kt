package cylerel.activity.portfolio

import control.Control
import fields.AccountFields
import handlers.BaseHandler
import messages.AccountMessage
import messages.BaseRequest
import org.json.JSONArray
import org.json.JSONObject
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import utils.LogUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The selected account's portfolio totals (its partition: daily P&L and the other totals values)
 * for the screens that show them outside the portfolio. While at least one listener is registered
 * the totals are subscribed on the server (35=pt, ACCOUNT: the selected account, JSON_DATA
 * {"subscribe", "fields": the keys the listeners asked for}); each update (JSON_DATA: the
 * partition's values, "visible": whether the totals are shown to the user, default true) goes to
 * every listener.
 */
object PortfolioTotalsManager {

    const val TYPE = "pt"

    interface PortfolioTotalsListener {
        fun onTotalsUpdated(partition: Partition)

        fun onVisibilityChanged(visible: Boolean)
    }

    private val listeners = ConcurrentHashMap<PortfolioTotalsListener, Set<PartitionAllocationDataAdapter>>()

    @Volatile
    private var handler: TotalsHandler? = null

    @Volatile
    private var visible: Boolean? = null

    @Volatile
    private var last: Partition? = null

    /** Whether the totals are shown; null before the first update. */
    fun isVisible(): Boolean? = visible

    @JvmStatic
    fun addListener(listener: PortfolioTotalsListener, flags: Set<PartitionAllocationDataAdapter>) {
        val before = listeners.values.flatten().toSet()
        listeners[listener] = flags
        last?.let { listener.onTotalsUpdated(it) }
        if (handler == null || !before.containsAll(flags)) {
            subscribe()
        }
    }

    @JvmStatic
    fun removeListener(listener: PortfolioTotalsListener) {
        if (listeners.remove(listener) != null && listeners.isEmpty()) {
            unsubscribe()
        }
    }

    private fun request(subscribe: Boolean): BaseRequest {
        val request = BaseRequest(TYPE)
        request.initialize()
        Control.getInstance().selectedAccount?.let { request.addField(AccountFields.ACCOUNT.of(it.accountCode())) }
        val fields = JSONArray()
        listeners.values.flatten().toSet().forEach { fields.put(it.key) }
        val params = JSONObject().put("subscribe", subscribe).put("fields", fields)
        request.addField(AccountFields.JSON_DATA.of(params.toString()))
        return request
    }

    @Synchronized
    private fun subscribe() {
        handler?.stopped = true
        val h = TotalsHandler()
        handler = h
        if (Control.getInstance().sendMessage(request(true), h) == null) {
            LogUtils.logError("PortfolioTotalsManager: not connected, totals not subscribed")
            handler = null
        }
    }

    @Synchronized
    private fun unsubscribe() {
        val h = handler ?: return
        h.stopped = true
        handler = null
        last = null
        // unknown again until the next subscription's first update
        visible = null
        Control.getInstance().sendMessage(request(false), null)
    }

    private fun onUpdate(json: JSONObject) {
        val partition = Partition(json)
        last = partition
        val nowVisible = json.optBoolean("visible", true)
        val changed = visible != nowVisible
        visible = nowVisible
        listeners.keys.forEach { l ->
            if (changed) {
                l.onVisibilityChanged(nowVisible)
            }
            l.onTotalsUpdated(partition)
        }
    }

    private class TotalsHandler : BaseHandler() {
        @Volatile
        var stopped = false

        override fun onResponse(response: JSONObject, msg: AccountMessage?) {
            if (!stopped) {
                onUpdate(response)
            }
        }

        override fun onError(error: String?) {
            LogUtils.logError("PortfolioTotalsManager: totals failed: $error")
            synchronized(PortfolioTotalsManager) {
                stopped = true
                if (handler === this) {
                    handler = null
                }
            }
        }

        override fun isFinished(): Boolean = stopped
    }
}
