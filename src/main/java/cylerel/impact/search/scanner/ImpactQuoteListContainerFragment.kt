/*
 * A fragment that lets the user pick a contract by browsing industry groups, recent items or
 * popular items, and shows the chosen set in a child quote list fragment. onCreateGuarded reads
 * the industry-filter and swap-search arguments before calling super. loadContracts then wires the
 * industry adapter and picks the first list from the subscription's state: a saved industry,
 * recents, or popular. Picking an industry calls showLoading and asks the ImpactSearchSubscription
 * for that industry, and industriesReceived fills the adapter on the UI thread. Records reach
 * displayContractListFragment, which swaps in a fresh ImpactQuotesPredefinedFragment built from
 * them.
 */
package cylerel.impact.search.scanner

import android.graphics.Typeface.BOLD
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import util.StringUtils

import conid.ConidKey

import contractdetails.ContractDetailsData

import control.ControlFlags
import control.Record

import cylerel.activity.selectcontract.BaseQueryContractActivity
import cylerel.activity.selectcontract.BaseQuoteListContainerFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import cylerel.impact.search.ImpactSearchSubscription
import cylerel.impact.search.IndustryAdapter
import cylerel.impact.search.SimilarIndustries
import cylerel.shared.app.Analytics
import cylerel.shared.util.BaseUIUtil

import java.util.ArrayList

import strings.ResourceStrings

import utils.LogUtils

class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {
    /**
     * Read from arguments in onCreateGuarded and reported through allowIndustryFilter(); when
     * false, loadContracts hides the industries header.
     */
    private var m_allowIndustryFilter = false
    private var m_industryRecyclerView: RecyclerView? = null
    private var m_industryAdapter: IndustryAdapter? = null
    private var m_industriesFooterHolder: View? = null
    private var m_industriesFooter: TextView? = null

    // swap contract search arguments
    private var m_isSwapContractSearch = false
    /**
     * Zero means no swap contract. Any other value sets the adapter mode to 1, adds a "similar to"
     * industry at the top of the list and, together with m_swapSymbol, picks the ticker disclaimer
     * template.
     */
    private var m_swapConid = 0
    private var m_swapSymbol: String? = null
    /**
     * Stays null only when the fragment has no arguments, because getBoolean on a present bundle
     * always yields a value; readers compare it with == true.
     */
    private var m_isUsNativeFundSwap: Boolean? = null
    /**
     * When non-empty, loadContracts replaces the industries header with linked swap description
     * text and shows the search prompt instead of a list.
     */
    private var m_fundFamilyConidex: String? = null

    override fun allowIndustryFilter() = m_allowIndustryFilter

    override fun layoutRes() = R.layout.impact_quote_list_container_fragment

    /**
     * Does nothing unless the host is a BaseQueryContractActivity that is not finishing. The
     * records are packed as parcelable arguments, and commitNow attaches the replacement child
     * fragment synchronously, before this call returns.
     */
    override fun displayContractListFragment(
        records: List<Record?>,
        fromSearch: Boolean
    ) {
        val activity = activity
        if (activity is BaseQueryContractActivity && !activity.isFinishing) {
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.GONE

            val fragment = ImpactQuotesPredefinedFragment()
            val args = Bundle()

            // One ContractDetailsData per record, kept in the same order; a null record still
            // yields an entry, built from a null conidExchObj.
            val datas = Array(records.size) {
                val rec = records[it]
                ContractDetailsData(ConidKey(rec?.conidExchObj()).apply {
                    setConidKeyRec(rec)
                })
            }
            args.putParcelableArray("cylerel.quotes.contracts", datas)
            args.putString("cylerel.quotes.pageName", "")
            args.putString("cylerel.layout_id", layoutId(fromSearch))
            args.putBoolean(
                "cylerel.selectcontract.redirect",
                activity.returnOnExit || activity.hasRedirect()
            )
            // Logos are shown for swap searches and for every non-search list, such as an industry
            // or popular list.
            args.putBoolean("cylerel.show_logos", m_isSwapContractSearch || !fromSearch)
            // Assumes the subscription is an ImpactSearchSubscription, since the cast throws
            // otherwise; its industry code travels with the list, and it is null after recents are
            // shown.
            args.putString("impact.search.industry_code", (subscription as ImpactSearchSubscription).industryCode())
            fragment.arguments = args
            fragment.setOnImpactQuotesPredefinedFragmentListener(this)
            val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.contract_list_fragment_frame, fragment)
            transaction.commitNow()
        }
    }

    /**
     * The branches are checked in order, so the derivative key wins over swap search, which wins
     * over returnOnExit. For example, with returnOnExit true, isSearch false and no global flag,
     * the result is "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD".
     */
    fun layoutId(isSearch: Boolean): String {
        return when {
            arguments?.containsKey("cylerel.selectcontract.required_derivative_sec_type") == true -> "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
            m_isSwapContractSearch -> if (ControlFlags.isGlobal()) "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP" else  "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
            (activity as BaseQueryContractActivity).returnOnExit -> when {
                isSearch -> if (ControlFlags.isGlobal()) "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
                else -> if (ControlFlags.isGlobal()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
            }
            isSearch -> if (ControlFlags.isGlobal()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
            else -> if (ControlFlags.isGlobal()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY"
        }
    }

    /**
     * Sets the footer disclaimer, then lets the base class show loading. A code containing the
     * similar prefix marks a "similar to" item. Otherwise the ticker template is used only when
     * both m_swapConid and m_swapSymbol are set, and the industry display name is used in all
     * other cases.
     */
    override fun showLoading(disclaimerData: IndustryAdapter.IndustryItem) {
        m_industriesFooterHolder?.visibility = View.VISIBLE
        when {
            disclaimerData.code().contains(SimilarIndustries.similarPrefix()) -> {
                if (ControlFlags.isGlobal())
                    m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
                else
                    m_industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
            }
            else -> {
                if (ControlFlags.isGlobal())
                    m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
                else {
                    val (template, symbol) = if (m_swapConid == 0 || m_swapSymbol == null) {
                        ResourceStrings.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER) to disclaimerData.displayName()
                    } else {
                        ResourceStrings.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER) to m_swapSymbol
                    }

                    val str = String.format(template, symbol)
                    val spannable = SpannableString(str)

                    // Case-sensitive search for the first occurrence; with symbol "XYZ" found at
                    // index 12, the bold span covers 12 to 15.
                    val startIndex = str.indexOf(symbol!!, 0, false)
                    spannable.setSpan(
                        StyleSpan(BOLD),
                        startIndex,
                        startIndex + symbol.length,
                        SPAN_INCLUSIVE_INCLUSIVE
                    )
                    m_industriesFooter?.text = spannable
                }
            }
        }

        // Runs after the footer text is set, so the disclaimer is already visible while the base
        // class shows loading.
        super.showLoading(disclaimerData)
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        // Clears the selection after the base teardown, so the next loadContracts starts from the
        // subscription's saved industry code and not the adapter's old selection.
        m_industryAdapter?.clearSelection()
    }

    /**
     * Drops the child list and shows the popular header and spinner. With no subscription, the
     * quote reset is skipped.
     */
    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showPopular()
        (subscription as ImpactSearchSubscription?)?.resetQuotes()
    }

    override fun onQuoteSelected(record: Record) {
        // nop
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Fields are filled before super.onCreateGuarded runs. Missing keys fall back to false, 0
        // or null, and the industry filter keeps its current value.
        arguments?.let {
            m_allowIndustryFilter = it.getBoolean("cylerel.impact.search.scanner.industry_filter", m_allowIndustryFilter)
            m_isSwapContractSearch = it.getBoolean("cylerel.form.selectcontract.swap_contract_search", false)
            m_isUsNativeFundSwap = it.getBoolean("cylerel.mfund.exchange.isusnativefundswap")
            m_swapConid = it.getInt("cylerel.form.selectcontract.swap_conid")
            m_swapSymbol = it.getString("cylerel.form.selectcontract.swap_symbol")
            m_fundFamilyConidex = it.getString("cylerel.form.selectcontract.fund_family_conidex")
        }

        super.onCreateGuarded(savedInstanceState)
    }

    /**
     * Builds the header, the industry list and its listeners, then picks the first content to show
     * from the subscription state.
     */
    override fun loadContracts(v: View) {
        val header = v.findViewById<TextView>(R.id.industries_header)
        if (!m_allowIndustryFilter) {
            header.visibility = View.GONE
        } else {
            header.setText(
                if (ControlFlags.isGlobal())
                    R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY
                else
                    R.string.IMPACT_TOP_SCORES_BY_INDUSTRY
            )
        }

        // Runs after the filter check, so a fund family shows the linked header even when the
        // industry filter is off.
        if (StringUtils.isNotEmpty(m_fundFamilyConidex)){
            header.text = BaseUIUtil.getLinkedText(
                if (m_isUsNativeFundSwap == true) {
                    R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND
                } else {
                    R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND
                }, m_swapSymbol, this)
            header.movementMethod = LinkMovementMethod.getInstance()
            header.visibility = View.VISIBLE

            // show the search prompt instead of the list
            m_noResultsText.visibility = View.INVISIBLE
            m_noResultsMessage.visibility = View.VISIBLE
            m_noResultsMessage.setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
            m_listLoading.visibility = View.INVISIBLE
            m_recentHeader.visibility = View.INVISIBLE
        }

        m_industryRecyclerView = v.findViewById(R.id.industry_list)
        m_industriesFooterHolder = v.findViewById(R.id.industries_footer_holder)
        m_industriesFooter = v.findViewById(R.id.industries_footer)

        m_industryRecyclerView?.visibility = View.GONE

        // The adapter mode is 1 for a swap search and 0 otherwise; the list stays hidden until
        // industriesReceived fills it.
        m_industryAdapter = IndustryAdapter(v.context, if (m_swapConid != 0) 1 else 0).apply {
            m_industryRecyclerView?.adapter = this
        }

        // The current child list is always removed first. A cleared selection falls back to
        // recents and resets the subscription's industry code to null so it is not restored later;
        // with no recents it requests popular items. A selected industry is requested by its code.
        m_industryAdapter?.setOnSelectionChangeListener { selectionAdapter, _, _ ->
            val adapter = selectionAdapter as IndustryAdapter
            val industry = adapter.selectedItem()

            val sub = subscription as ImpactSearchSubscription
            removeContractListFragment()

            if (industry == null) {// nothing selected
                if (sub.recentItems().isNotEmpty()) {
                    showRecents()
                    sub.setIndustryCode(null)
                    displayContractListFragment(sub.recentRecords(), true)
                } else {
                    showPopular()
                    sub.requestPopular()
                }
            } else {
                showLoading(industry)
                sub.requestIndustry(requireContext(), industry.code())
            }
        }

        // Opens the disclaimer for the selected industry. With no selection, it logs and reports
        // an analytics exception built from a new NullPointerException instead of failing.
        m_industriesFooterHolder?.setOnClickListener {
            val item = m_industryAdapter?.selectedItem()
            if (item != null) {
                showDisclaimerBottomSheet(item)
            } else {
                val log = "At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
                LogUtils.logError(log)
                Analytics.e(Analytics.Event.EXCEPTION, NullPointerException(), log)
            }
        }

        // Restores state. A saved industry code is reselected and re-requested, but if the adapter
        // has no item for that code the list is only scrolled to the top.
        val sub = (orCreateSubscription as ImpactSearchSubscription)
        val recentIndustry = sub.industryCode()
        if(recentIndustry != null) {
            m_industryAdapter?.selectCode(sub.industryCode())

            val industry = m_industryAdapter?.selectedItem()
            if(industry != null){
                showLoading(industry)
                sub.requestIndustry(v.context, industry.code())
            } else {
                (m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
        } else if(m_swapConid == 0) {
            if (sub.recentItems().isNotEmpty()) {
                m_industryAdapter?.clearSelection()
                showRecents()
                (m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
                displayContractListFragment(sub.recentRecords(), true)
            } else {
                // A derivative search with no recents hides the app bar and requests nothing.
                if (arguments?.containsKey("cylerel.selectcontract.required_derivative_sec_type") == true) {
                    val appBar = v.findViewById<View>(R.id.appBarLayout)
                    appBar.visibility = View.GONE
                } else {
                    m_industryAdapter?.clearSelection()
                    showPopular()
                    sub.requestPopular()
                }
            }
        }
    }

    /**
     * Shows the popular header while the popular items load
     */
    fun showPopular() {
        // Shows the list spinner under the popular header; it stays until the base class or a
        // child list replaces it.
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_POPULAR)
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    /**
     * Paging is delegated to the subscription, which hands the next page to the callback; with no
     * subscription, nothing happens.
     */
    override fun loadMore(nextPageUrl: String?, listener: ImpactQuotesPredefinedFragment.LoadMoreCallback) {
        (subscription as ImpactSearchSubscription?)?.loadMore(requireContext(), nextPageUrl, listener)
    }

    override fun industriesReceived(industries: ArrayList<IndustryAdapter.IndustryItem>, currentItemCode: String?) {
        // Every change runs on the UI thread because this callback may come from elsewhere.
        runOnUiThread {
            if (m_swapConid != 0) {
                //add the similar item to the top of the list
                val similarItem = IndustryAdapter.IndustryItem(
                    SimilarIndustries.similarCode(m_swapConid),
                    ResourceStrings.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol,
                    "ind_similar"
                )
                // contains relies on IndustryItem equality, so a repeated call does not insert a
                // second similar item at index 0.
                if (!industries.contains(similarItem)) {
                    industries.add(0, similarItem)
                }
            }
            val adapter = m_industryAdapter
            adapter?.setItems(industries)
            m_industryRecyclerView?.visibility = View.VISIBLE
            (subscription as ImpactSearchSubscription).apply {
                // A code passed by the caller takes priority. Only swap searches without one
                // auto-select and request the similar industry.
                if (currentItemCode != null) {
                    adapter?.selectCode(currentItemCode)
                } else if (m_swapConid != 0) {
                    //request similar
                    adapter?.selectCode(SimilarIndustries.similarCode(m_swapConid))
                    showLoading(IndustryAdapter.IndustryItem(
                        SimilarIndustries.similarCode(m_swapConid),
                        ResourceStrings.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol,
                        "ind_similar"
                    ))
                    requestIndustry(requireContext(), SimilarIndustries.similarCode(m_swapConid))
                }
            }

            // Scrolls to the first selected position, offset 35 dp from the top.
            val selection = m_industryAdapter?.selectedPositions()
            if (selection != null && selection.isNotEmpty()) {
                val layoutManager = m_industryRecyclerView?.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(selection[0], BaseUIUtil.convertDpToPx(35))
            }
        }
    }

    /**
     * Only logs and shows a snackbar; the industry list stays as it was.
     */
    override fun industriesError() {
        LogUtils.logError("QuoteListContainerFragment - Could not load industries.")
        runOnUiThread {
            makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES))
        }
    }

    /**
     * Shows a bottom sheet titled with the industry name, whose text comes from a template chosen
     * by the similar prefix and the global flag.
     */
    private fun showDisclaimerBottomSheet(industryItem: IndustryAdapter.IndustryItem) {
        val bottomSheet = ImpactSearchDisclaimerBottomSheetDialog()
        val bundle = Bundle()

        bundle.putString("cylerel.activity.title", industryItem.displayName())
        val template: String = ResourceStrings.getString(
            if (industryItem.code().contains(SimilarIndustries.similarPrefix())) {
                if (ControlFlags.isGlobal())
                    R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_
                else
                    R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR
            } else {
                if (ControlFlags.isGlobal())
                    R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_
                else
                    R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY
            }
        )

        // Placeholders are replaced literally, not with String.format. For example, "A %1$s B
        // %2$s" with name "Energy" and no swap symbol becomes "A Energy B ".
        val templateWithIndustryName = if (template.contains("%1\$s", true)) {
            template.replace("%1\$s", industryItem.displayName(), false)
        } else {
            template
        }

        val text = if (templateWithIndustryName.contains("%2\$s", true)) {
            templateWithIndustryName.replace("%2\$s", m_swapSymbol ?: "", false)
        } else {
            templateWithIndustryName
        }

        bundle.putString("cylerel.activity.text", text)

        bottomSheet.arguments = bundle
        bottomSheet.show(parentFragmentManager, "DISCLAIMER")
    }

    /**
     * Builds the arguments this fragment reads in onCreateGuarded from a caller's bundle.
     */
    companion object {
        @JvmStatic
        fun createArguments(sourceArguments: Bundle?, isAllowIndustryFilter: Boolean): Bundle? {
            // A null source yields null, not an empty bundle.
            sourceArguments ?: return null
            return Bundle().apply {
                putBoolean("cylerel.impact.search.scanner.industry_filter", isAllowIndustryFilter)
                // swap contract search arguments
                putBoolean("cylerel.form.selectcontract.swap_contract_search", sourceArguments.getBoolean("cylerel.form.selectcontract.swap_contract_search", false))
                // Missing keys are copied as false, 0 or null, matching what onCreateGuarded reads
                // back.
                putBoolean("cylerel.mfund.exchange.isusnativefundswap", sourceArguments.getBoolean("cylerel.mfund.exchange.isusnativefundswap"))
                putInt("cylerel.form.selectcontract.swap_conid", sourceArguments.getInt("cylerel.form.selectcontract.swap_conid"))
                putString("cylerel.form.selectcontract.swap_symbol", sourceArguments.getString("cylerel.form.selectcontract.swap_symbol"))
                putString("cylerel.form.selectcontract.fund_family_conidex", sourceArguments.getString("cylerel.form.selectcontract.fund_family_conidex"))

                // Copied only when present, because layoutId and loadContracts test for the key
                // itself, not its value.
                if (sourceArguments.containsKey("cylerel.selectcontract.required_derivative_sec_type")) {
                    putString("cylerel.selectcontract.required_derivative_sec_type", sourceArguments.getString("cylerel.selectcontract.required_derivative_sec_type"))
                }
            }
        }
    }
}
