package cylerel.impact.search

import android.content.Context
import android.content.SharedPreferences
import app.contract.ConidExchange

/**
 * The contracts the user picked in the contract search, newest first (at most MAX_ITEMS), kept on
 * the device per search kind: the filter (a required derivative sec type, a fund family ...) the
 * search ran with; no filter is the plain search. Each entry is the contract's conid@exchange and
 * the symbol it was picked under.
 */
class RecentSearches private constructor(private val m_prefs: SharedPreferences, private val m_key: String) {

    private fun entries(): MutableList<Pair<String, String>> {
        val text = m_prefs.getString(m_key, null) ?: return mutableListOf()
        return text.split('\n').filter { it.isNotEmpty() }.map {
            val tab = it.indexOf('\t')
            if (tab < 0) it to "" else it.substring(0, tab) to it.substring(tab + 1)
        }.toMutableList()
    }

    /** The picked contracts, newest first. */
    fun recentContracts(): List<ConidExchange> = entries().map { ConidExchange(it.first) }

    /** The symbols the recent contracts were picked under, in the same order. */
    fun recentSymbols(): List<String> = entries().map { it.second }

    /** Puts the contract first (an earlier pick of the same contract is dropped). */
    fun add(symbol: String, conidEx: ConidExchange) {
        val code = conidEx.encode()
        val list = entries()
        list.removeAll { it.first == code }
        list.add(0, code to symbol)
        while (list.size > MAX_ITEMS) {
            list.removeAt(list.size - 1)
        }
        m_prefs.edit().putString(m_key, list.joinToString("\n") { it.first + "\t" + it.second }).apply()
    }

    object Factory {
        @JvmStatic
        fun create(context: Context, filter: String?): RecentSearches =
            RecentSearches(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), "recents_" + (filter ?: ""))
    }

    companion object {
        const val MAX_ITEMS = 20
        private const val PREFS_NAME = "impact_recent_searches"
    }
}
