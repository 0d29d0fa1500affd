/*
 * Adds contracts to the first persistent watchlist or removes them from it, and reports each
 * contract's outcome as a local broadcast. For each key, applyWatchlistAction syncs the first
 * watchlist through WatchlistToCcpStorageMgr, and then updateWatchlist runs in that sync's
 * callback. The add and remove helpers return a Pair of "changed" and a message. A changed list is
 * saved before a WL_CHANGED broadcast; an unchanged one sends WL_UNCHANGED, and a missing result
 * sends ERROR. The receiver classes register for exactly these three actions and pass the message
 * to one handler per action.
 */
package cylerel.impact.quotes

import app.login.AccountSubscriptionKeys
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import conid.ConidKey
import contract.ContractSelector
import cylerel.app.R
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr
import cylerel.shared.persistent.PersistentWatchlist
import kotlin.jvm.internal.Ref
import quotes.QuotesPage
import strings.ResourceStrings
import utils.LogUtils
import watchlists.WatchlistManager

object ImpactQuotesUtils {

    /**
     * Each key is handled and synced on its own, so a list of n keys triggers n syncs and up to n
     * broadcasts; an empty list does nothing.
     */
    fun addAllToWatchlist(
        contractKeys: List<ConidKey>,
        watchlist: ContractSelector.QuickAddToWatchlist,
        localBroadcastManager: LocalBroadcastManager?
    ) {
        contractKeys.forEach {
            applyWatchlistAction(it, watchlist, localBroadcastManager)
        }
    }

    private fun applyWatchlistAction(
        contractKey: ConidKey,
        watchlist: ContractSelector.QuickAddToWatchlist,
        localBroadcastManager: LocalBroadcastManager?
    ) {
        // A fresh holder for each contract carries the outcome into the sync callback; null means
        // neither add nor remove produced a result.
        val infoType = Ref.ObjectRef<Pair<Boolean, String>?>()
        val persistentWatchlists = WatchlistManager.getInstance().watchlists()

        // With no persistent watchlists, nothing is changed and no broadcast is sent.
        if (persistentWatchlists.isNotEmpty()) {
            val persistentWatchlist = persistentWatchlists.first()
            // Only the first watchlist is synced, and the update waits for the sync callback, so
            // changes land whenever the sync manager invokes it.
            WatchlistToCcpStorageMgr.syncWatchlists(listOf(persistentWatchlist)) {
                updateWatchlist(persistentWatchlists, watchlist, contractKey, infoType, localBroadcastManager)
            }
        }
    }

    private fun updateWatchlist(
        persistentWatchlists: List<PersistentWatchlist>,
        watchlist: ContractSelector.QuickAddToWatchlist,
        contractKey: ConidKey,
        infoType: Ref.ObjectRef<Pair<Boolean, String>?>,
        localBroadcastManager: LocalBroadcastManager?
    ) {
        // Only the first watchlist is modified
        val watchlistWithContracts = persistentWatchlists.first()
        val watchlistContracts = watchlistWithContracts.quotes()

        // A remove is applied only when the contract is present; removing a missing contract
        // leaves the result null and ends in the error broadcast.
        if (watchlist == ContractSelector.QuickAddToWatchlist.REMOVE &&
            WatchlistManager.containsContract(contractKey, watchlistContracts)
        ) {
            infoType.element =
                removeContractFromWatchlist(contractKey, watchlistWithContracts)
        }

        // The holder is fresh for each call, so for ADD it is always still null here.
        if (watchlist == ContractSelector.QuickAddToWatchlist.ADD && infoType.element == null) {
            infoType.element =
                addContractToWatchlist(contractKey, watchlistWithContracts)
        }

        // The quotes subscription, if one exists, is marked dirty whatever the outcome.
        AccountSubscriptionKeys.quotesSubscription()?.setDirty(true)
        // Examples: an added contract gives true, a save and a changed broadcast; a duplicate add
        // gives false and an unchanged broadcast; an unmatched remove gives null and the generic
        // error text.
        if (infoType.element?.first == true) {
            notifyWatchlistChanged(infoType.element!!.second, localBroadcastManager)
        } else {
            if (infoType.element != null) {
                sendWatchlistBroadcast(
                    "cylerel.impact.quotes.WL_UNCHANGED_ACTION",
                    infoType.element!!.second,
                    localBroadcastManager
                )
            } else {
                sendWatchlistBroadcast(
                    "cylerel.impact.quotes.ERROR_ACTION",
                    ResourceStrings.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION),
                    localBroadcastManager
                )
            }
        }
    }

    private fun addContractToWatchlist(
        contractKey: ConidKey,
        watchlist: PersistentWatchlist
    ): Pair<Boolean, String> {
        val watchlistContracts = watchlist.quotes()
        // The capacity check comes before the duplicate check, so a list already holding
        // MAX_QUOTES contracts reports "full" even for a contract it contains.
        return if (watchlistContracts.size + 1 <= QuotesPage.MAX_QUOTES) {
            if (WatchlistManager.containsContract(contractKey, watchlistContracts)) {
                Pair(
                    false,
                    String.format(
                        ResourceStrings.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST),
                        contractKey.displayName()
                    )
                )
            } else {
                // Nothing is saved here; the save happens in notifyWatchlistChanged once the
                // result is marked as changed.
                watchlistContracts.add(contractKey)
                Pair(
                    true,
                    String.format(
                        ResourceStrings.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST),
                        contractKey.displayName()
                    )
                )
            }
        } else {
            Pair(
                false,
                ResourceStrings.getString(R.string.IMPACT_ADD_WATCHLIST_FULL)
            )
        }
    }

    /**
     * Called only after containsContract succeeds, so it always reports a change.
     */
    private fun removeContractFromWatchlist(
        contractKey: ConidKey,
        watchlist: PersistentWatchlist
    ): Pair<Boolean, String> {
        WatchlistManager.removeContract(contractKey, watchlist)
        return Pair(
            true,
            String.format(
                ResourceStrings.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST),
                contractKey.displayName()
            )
        )
    }

    private fun notifyWatchlistChanged(s: String, localBroadcastManager: LocalBroadcastManager?) {
        // The changed broadcast is sent from the save callback, so receivers hear of the change
        // only when that callback runs.
        WatchlistManager.getInstance().save {
            sendWatchlistChangedBroadcast(s, localBroadcastManager)
        }
    }

    private fun sendWatchlistChangedBroadcast(message: String, localBroadcastManager: LocalBroadcastManager?) =
        sendWatchlistBroadcast("cylerel.impact.quotes.WL_CHANGED_ACTION", message, localBroadcastManager)

    private fun sendWatchlistBroadcast(action: String, message: String, localBroadcastManager: LocalBroadcastManager?) {
        // A null manager drops the message silently; otherwise the text travels under the
        // MESSAGE_EXTRA key.
        localBroadcastManager?.let { nonNullLocalBroadcastManager ->
            val intent = Intent(action)
            intent.putExtra("cylerel.impact.quotes.MESSAGE_EXTRA", message)
            nonNullLocalBroadcastManager.sendBroadcast(intent)
        }
    }

    /**
     * Decodes the three result broadcasts; subclasses supply one handler per outcome.
     */
    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {
        abstract fun onWatchlistUnchanged(message: String)
        abstract fun onWatchlistChanged(message: String)
        abstract fun onErrorMessage(message: String)

        /**
         * Matches exactly the three actions that sendWatchlistBroadcast uses.
         */
        fun createIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction("cylerel.impact.quotes.WL_UNCHANGED_ACTION")
            intentFilter.addAction("cylerel.impact.quotes.WL_CHANGED_ACTION")
            intentFilter.addAction("cylerel.impact.quotes.ERROR_ACTION")
            return intentFilter
        }

        /**
         * Must be registered and unregistered on the same LocalBroadcastManager, since the
         * broadcasts are sent only through a local manager.
         */
        fun register(broadcastManager: LocalBroadcastManager) =
            broadcastManager.registerReceiver(this, createIntentFilter())

        fun unregister(broadcastManager: LocalBroadcastManager) =
            broadcastManager.unregisterReceiver(this)

        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra("cylerel.impact.quotes.MESSAGE_EXTRA")

            // Intents without a message are logged and dropped, even when the action is known.
            if (message != null) {
                when (intent?.action) {
                    "cylerel.impact.quotes.WL_UNCHANGED_ACTION" -> {
                        onWatchlistUnchanged(message)
                    }
                    "cylerel.impact.quotes.WL_CHANGED_ACTION" -> {
                        onWatchlistChanged(message)
                    }
                    "cylerel.impact.quotes.ERROR_ACTION" -> {
                        onErrorMessage(message)
                    }
                    else -> {
                        LogUtils.logError("AddToWL broadcast is received, with unknown action = ${intent?.action}. " +
                                "It should not happen. Broadcast is dropped.")
                    }
                }
            } else {
                LogUtils.logError("AddToWL broadcast is received, but Message or the whole Intent is missing. " +
                        "It should not happen. Broadcast is dropped.")
            }
        }
    }

    /**
     * Routes all three outcomes to one onMessage handler; subclasses can still override a single
     * outcome, calling super to keep the message.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver : AddToWatchlistResultBroadcastReceiver() {
        abstract fun onMessage(message: String)

        override fun onWatchlistUnchanged(message: String) {
            onMessage(message)
        }

        override fun onWatchlistChanged(message: String) {
            onMessage(message)
        }

        override fun onErrorMessage(message: String) {
            onMessage(message)
        }
    }
}
