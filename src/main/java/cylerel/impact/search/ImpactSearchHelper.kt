package cylerel.impact.search

import android.content.Context
import app.contract.ConidExchange

/**
 * Remembers contracts picked in the contract search (RecentSearches of the search's filter), so the
 * search screens list them under recents.
 */
class ImpactSearchHelper {

    fun addRecentSearch(context: Context, symbol: String, conidEx: ConidExchange, filter: String?) {
        RecentSearches.Factory.create(context.applicationContext, filter?.takeIf { it.isNotEmpty() }).add(symbol, conidEx)
    }

    companion object {
        @JvmField
        val instance = ImpactSearchHelper()
    }
}
