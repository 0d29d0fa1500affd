package orders

import control.Control
import fields.AccountFields
import messages.BaseRequest

/**
 * Account-related data (buying power, cushion ...) per account: the first listener of an account
 * subscribes it ("ar" request: ACCOUNT_KEY, CONIDEX; replies through AccountRelatedDataHandler),
 * every update is kept as the account's latest and handed to its listeners, and the last listener
 * leaving cancels the subscription. reset() (logout) drops listeners, subscriptions and data.
 */
object AccountRelatedDataManager {
    private val listeners = mutableMapOf<String?, MutableList<AccountRelatedDataListener>>()
    private val latest = mutableMapOf<String?, AccountRelatedData>()
    private val requestIds = mutableMapOf<String?, String>()

    @Synchronized
    fun addListener(accountId: String?, conId: String?, listener: AccountRelatedDataListener) {
        val accountListeners = listeners.getOrPut(accountId) { mutableListOf() }
        if (!accountListeners.contains(listener)) {
            accountListeners.add(listener)
        }
        if (!requestIds.containsKey(accountId)) {
            val request = BaseRequest("ar")
            request.initialize()
            request.add(AccountFields.ACCOUNT_KEY.of(accountId))
            if (conId != null) {
                request.add(AccountFields.CONIDEX.of(conId))
            }
            val requestId = Control.getInstance().sendMessage(request, AccountRelatedDataHandler(Dispatcher(accountId)))
            if (requestId != null) {
                requestIds[accountId] = requestId
            }
        }
        latest[accountId]?.let { listener.onData(it) }
    }

    @Synchronized
    fun removeListener(accountId: String?, listener: AccountRelatedDataListener) {
        val accountListeners = listeners[accountId] ?: return
        accountListeners.remove(listener)
        if (accountListeners.isEmpty()) {
            listeners.remove(accountId)
            requestIds.remove(accountId)?.let { Control.getInstance().sendSymbol(it) }
        }
    }

    @Synchronized
    fun getCachedAccountRelatedDataForAccount(accountId: String?): AccountRelatedData? = latest[accountId]

    @Synchronized
    fun reset() {
        listeners.clear()
        latest.clear()
        requestIds.clear()
    }

    private fun listenersOf(accountId: String?): List<AccountRelatedDataListener> =
        synchronized(this) { listeners[accountId]?.toList() ?: emptyList() }

    /** Keeps each update of the account and hands it to the account's listeners. */
    private class Dispatcher(private val accountId: String?) : AccountRelatedDataListener {
        override fun onData(data: AccountRelatedData) {
            synchronized(AccountRelatedDataManager) { latest[accountId] = data }
            listenersOf(accountId).forEach { it.onData(data) }
        }

        override fun onError(error: String) {
            synchronized(AccountRelatedDataManager) { requestIds.remove(accountId) }
            listenersOf(accountId).forEach { it.onError(error) }
        }
    }
}
