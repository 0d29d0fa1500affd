/*
 * Keeps the state of one contract search and routes server replies to the bound container
 * fragment. resetQuotes and requestPopular load the popular list; requestIndustry switches the
 * current list to an industry. Both go through send, which stores each reply's page token under
 * its list key and turns the contract strings into Records. deliverContracts and deliverError then
 * drop any reply whose list is no longer the current one. loadMore reuses the stored tokens, while
 * onSubscribe loads the industries once and hands the cached copy to every later bind.
 */
package cylerel.impact.search

import android.content.Context
import app.contract.CommandData
import app.contract.CommandDataCallback
import app.contract.ConidExchange
import control.Control
import control.Record
import cylerel.activity.selectcontract.BaseQuoteListContainerFragment
import cylerel.app.TwsApp
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.shared.activity.base.BaseSubscription
import org.json.JSONObject

/**
 * The data of the contract search's suggestion lists (BaseQuoteListContainerFragment): the recent
 * picks (RecentSearches of the required derivative sec type), the popular contracts, the contracts
 * of an industry (or "similar to" the swapped contract) page by page, and the industries offered as
 * filter (when allowIndustryFilter). The lists come from server commands (35=CM):
 *   "impact.industries" {conidEx}                 -> {"industries":[{"code","name","icon"}]}
 *   "impact.popular"    {secType, conidEx, page}  -> {"contracts":["conid@exch",..], "nextPage"}
 *   "impact.industry"   {code, secType, page}     -> {"contracts":["conid@exch",..], "nextPage"}
 * (no "nextPage": the list is complete). Results go to the bound fragment on the UI thread.
 */
open class ImpactSearchSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val m_allowIndustryFilter: Boolean,
    private val m_requiredDerivativeSecType: String?,
    private val m_conidExchange: String?
) : BaseSubscription(key) {

    /**
     * The list now shown: null for the popular list, or an industry code. Replies for any other
     * list are dropped when they arrive.
     */
    private var m_industryCode: String? = null
    /**
     * Filled on the first successful industries reply and kept for later binds. After an error it
     * stays null, so the next onSubscribe asks again.
     */
    private var m_industries: ArrayList<IndustryAdapter.IndustryItem>? = null
    /**
     * True while the industries request is in flight, so a subscribe in that window sends no
     * second request; both callbacks clear it.
     */
    private var m_industriesPending = false
    /**
     * Only the first popular page is kept here; pages from loadMore go straight to their listener
     * and are not added.
     */
    private var m_popular: List<Record?>? = null
    /** Next page token per list (POPULAR or the industry code); absent: the list is complete. */
    private val m_nextPages = HashMap<String, String>()

    fun industryCode(): String? = m_industryCode

    /**
     * Only changes which later replies get delivered; nothing is requested.
     */
    fun setIndustryCode(code: String?) {
        m_industryCode = code
    }

    /**
     * A new instance reads the preferences on each call, so a pick that ImpactSearchHelper stores
     * under the same filter shows up at once.
     */
    private fun recents(): RecentSearches =
        RecentSearches.Factory.create(TwsApp.getInstance().applicationContext, m_requiredDerivativeSecType)

    fun recentItems(): List<ConidExchange> = recents().recentContracts()

    fun recentContracts(): List<ConidExchange> = recentItems()

    /**
     * Control may return null for a contract, so the list can hold nulls in the recents' order.
     */
    fun recentRecords(): List<Record?> = recentItems().map { Control.getInstance().getRecord(it.encode()) }

    /** Forgets the lists loaded so far and loads the popular contracts again. */
    fun resetQuotes() {
        // The cache must be cleared before requestPopular, or it would replay the old list.
        // Clearing the industry code lets the popular reply pass the check in deliverContracts.
        m_popular = null
        m_nextPages.clear()
        m_industryCode = null
        requestPopular()
    }

    fun requestPopular() {
        val popular = m_popular
        // A cached list is delivered without a request. Its page token from the earlier reply is
        // still in m_nextPages.
        if (popular != null) {
            deliverContracts(null, popular)
            return
        }
        send("impact.popular", JSONObject().put("secType", m_requiredDerivativeSecType).put("conidEx", m_conidExchange), POPULAR,
            { records ->
                m_popular = records
                deliverContracts(null, records)
            },
            { error -> deliverError(null, error) })
    }

    fun requestIndustry(context: Context, code: String) {
        // Set before sending so this reply matches and an earlier industry's late reply is
        // dropped. Industry lists are not cached; each call asks the server again.
        m_industryCode = code
        send("impact.industry", JSONObject().put("code", code).put("secType", m_requiredDerivativeSecType), code,
            { records -> deliverContracts(code, records) },
            { error -> deliverError(code, error) })
    }

    /** The next page of the list of that industry (null: the popular list); no more pages: an empty page. */
    fun loadMore(context: Context, industryCode: String?, listener: ImpactQuotesPredefinedFragment.LoadMoreCallback) {
        val list = industryCode ?: POPULAR
        val page = m_nextPages[list]
        // There is no token when the last reply had no nextPage, when resetQuotes cleared the
        // tokens, or when no first page has loaded yet.
        if (page == null) {
            runOnUi { listener.onRecordsLoaded(emptyList()) }
            return
        }
        // Each reply stores the next token through send, so repeated calls walk the pages. With
        // token "2", a reply with nextPage "3" sets up the next call for "3"; a reply without
        // nextPage ends the list.
        val params = if (industryCode == null) JSONObject().put("secType", m_requiredDerivativeSecType).put("conidEx", m_conidExchange)
            else JSONObject().put("code", industryCode).put("secType", m_requiredDerivativeSecType)
        send(if (industryCode == null) "impact.popular" else "impact.industry", params.put("page", page), list,
            { records -> runOnUi { listener.onRecordsLoaded(records) } },
            { error ->
                logger().err(".loadMore failed: $error")
                // The token stays on failure, so a later loadMore asks for the same page again.
                runOnUi { listener.onRecordsLoaded(emptyList()) }
            })
    }

    override fun onSubscribe() {
        super.onSubscribe()
        if (!m_allowIndustryFilter) {
            return
        }
        val industries = m_industries
        if (industries != null) {
            // A copy is passed so the fragment cannot change the cache.
            containerFragment()?.industriesReceived(ArrayList(industries), m_industryCode)
        } else if (!m_industriesPending) {
            m_industriesPending = true
            Control.getInstance().requestCommandData(CommandData("impact.industries", JSONObject().put("conidEx", m_conidExchange)),
                object : CommandDataCallback {
                    override fun onResult(result: JSONObject?) {
                        m_industriesPending = false
                        val list = ArrayList<IndustryAdapter.IndustryItem>()
                        val array = result?.optJSONArray("industries")
                        // A null array loops zero times, and entries without a code are skipped.
                        // {"code":"TECH"} gives the name "TECH" and no icon.
                        for (i in 0 until (array?.length() ?: 0)) {
                            val o = array!!.optJSONObject(i) ?: continue
                            val code = o.optString("code")
                            if (code.isNotEmpty()) {
                                list.add(IndustryAdapter.IndustryItem(code, o.optString("name", code), o.optString("icon", null)))
                            }
                        }
                        m_industries = list
                        runOnUi { containerFragment()?.industriesReceived(ArrayList(list), m_industryCode) }
                    }

                    override fun onError(error: String?) {
                        m_industriesPending = false
                        logger().err(".industries failed: $error")
                        runOnUi { containerFragment()?.industriesError() }
                    }
                })
        }
    }

    private fun containerFragment(): BaseQuoteListContainerFragment? = fragment() as? BaseQuoteListContainerFragment

    private fun send(code: String, params: JSONObject, list: String, onRecords: (List<Record?>) -> Unit, onError: (String?) -> Unit) {
        Control.getInstance().requestCommandData(CommandData(code, params), object : CommandDataCallback {
            override fun onResult(result: JSONObject?) {
                // A null result, or a missing or empty nextPage, removes the token and marks the
                // list complete.
                val next = result?.optString("nextPage", "") ?: ""
                if (next.isEmpty()) m_nextPages.remove(list) else m_nextPages[list] = next
                val records = ArrayList<Record?>()
                val array = result?.optJSONArray("contracts")
                for (i in 0 until (array?.length() ?: 0)) {
                    // Empty strings, including entries that are not strings, are skipped.
                    val conidEx = array!!.optString(i)
                    if (conidEx.isNotEmpty()) {
                        records.add(Control.getInstance().getRecord(conidEx))
                    }
                }
                onRecords(records)
            }

            override fun onError(error: String?) {
                onError(error)
            }
        })
    }

    /** Shows the list when it is still the one asked for (industry: that code, popular: no industry). */
    private fun deliverContracts(industryCode: String?, records: List<Record?>) {
        // The check runs on the UI thread when the reply is delivered. If industry A then B is
        // asked for, A's late reply fails the check and is dropped.
        runOnUi {
            if (industryCode == m_industryCode) {
                containerFragment()?.contractsReceived(records)
            }
        }
    }

    private fun deliverError(industryCode: String?, error: String?) {
        logger().err(".contracts of ${industryCode ?: POPULAR} failed: $error")
        runOnUi {
            if (industryCode == m_industryCode) {
                containerFragment()?.contractsError()
            }
        }
    }

    override fun loggerName(): String = "ImpactSearchSubscription"

    companion object {
        private const val POPULAR = "POPULAR"
    }
}
