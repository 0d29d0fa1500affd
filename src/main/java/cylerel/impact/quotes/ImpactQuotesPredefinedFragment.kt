/*
 * Shows a predefined table of quotes (recent or search contracts, chosen by the
 * "cylerel.layout_id" argument) on top of ImpactQuotesFragment, handing subscription creation,
 * logo loading, clicks and closing the activity to a QuotesPredefinedLogic built at construction.
 * The adapter uses its own row layouts, and it freezes a different number of columns for two
 * option layouts. Scrolling to the last row asks the FragmentListener for more records and appends
 * them, with only one request pending at a time. While the view exists, a watchlist-result
 * broadcast receiver redraws the table after each watchlist change.
 */
package cylerel.impact.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import conid.ConidKey
import contractdetails.ContractDetailsData
import control.Control
import control.ControlFlags
import control.Record
import utils.QuotesAdapter
import cylerel.activity.quotes.QuotesPredefinedLogic
import cylerel.activity.quotes.SearchSubscription
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.ui.table.FixedColumnTableLayoutManager
import model.BaseColumnModel
import quotes.QuotesPage
import quotes.QuotesRow
import strings.ResourceStrings

/**
 * @see ImpactQuotesFragment
 */
class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<SearchSubscription>() {
    /**
     * Set in the init block, so it is ready before any lifecycle callback uses it.
     */
    private lateinit var m_logic: QuotesPredefinedLogic<SearchSubscription>
    /**
     * Set only through setOnImpactQuotesPredefinedFragmentListener; while it is null, load-more
     * requests and invalidation go nowhere.
     */
    private var m_fragmentListener: FragmentListener? = null

    init {
        m_logic = QuotesPredefinedLogic(this)
    }

    override fun createQuotesAdapter(page: QuotesPage, showEmptyStateRow: Boolean): QuotesAdapter {
        // requireArguments throws IllegalStateException when the fragment has no arguments bundle,
        // so this fragment must be created with one.
        val layoutIdInTable = requireArguments().getString("cylerel.layout_id")
        return object : QuotesAdapter(
            this,
            page,
            showEmptyStateRow,
            m_tableRowListener,
            quotesSubscription(),
            R.layout.predefined_quote_row,
            R.layout.predefined_quote_row_fake,
            R.layout.impact_table_header_row,
            arguments?.getString("cylerel.layout_id")
        ) {
            override fun getMaxColumnsToFreeze(): Int {
                // Only the two option layouts read their frozen-column count from a dimension
                // resource; every other layout keeps the base count.
                return if (layoutIdInTable == "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS" ||
                    layoutIdInTable == "MOST_ACTIVE_OPTIONS"
                ) {
                    ResourceStrings.getInt(R.dimen.impact_m)
                } else {
                    super.getMaxColumnsToFreeze()
                }
            }

            // The cast throws ClassCastException for a non-null column that is not a QuotesRow;
            // null passes through.
            override fun getRowType(column: BaseColumnModel?): Int = getQuoteRowType(column as QuotesRow?)

            // Returns 3 for every row, null included, so all rows share one view type.
            override fun getQuoteRowType(row: QuotesRow?): Int = 3

            // Extra row data is refreshed only while the Control features flag is enabled;
            // otherwise the call does nothing.
            override fun refreshExtraData() {
                if (Control.getInstance().features().isEnabled()) {
                    super.refreshExtraData()
                }
            }
        }
    }

    override fun includeAllContractsInQd(): Boolean = false

    override fun layoutId(): Int = R.layout.impact_quotes_predefined

    /**
     * The default is used only when the argument is missing or null; it depends on
     * ControlFlags.isGlobalSearch at call time.
     */
    override fun layoutType(): String =
            requireArguments().getString("cylerel.layout_id",
                    if (ControlFlags.isGlobalSearch()) {
                        "GLOBAL_SEARCH_CONTRACTS_RECENT"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_RECENT"
                    })

    override fun createSubscriptionKeyImpl(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        index: Int,
    ): BaseSubscription.SubscriptionKey {
        // Appending the layout type gives each layout its own key, e.g. className followed by
        // "IMPACT_SEARCH_CONTRACTS_RECENT".
        return super.createSubscriptionKeyImpl(className + layoutType(), key, index)
    }

    /**
     * Ignores key and extraData; the logic object returns its subscription, creating it when
     * needed.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any,
    ): SearchSubscription =
            m_logic.getOrCreateSubscription()

    override fun createSpecificSubscriptionKey(): Boolean = false

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Registered only after the base view is created, and paired with the unregister in
        // onDestroyViewGuarded, so broadcasts are handled only while a view exists.
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState)
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.onDestroyViewGuarded()
    }

    /**
     * Left empty so no configure action is added to the toolbar.
     */
    override fun addConfigureToToolbar() {
    }

    override fun onAttachGuarded(context: Context) {
        // The logo loader is registered before the base attach runs and is released again in
        // onDetach.
        m_logic.registerLogoLoader()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        m_logic.unregisterLogoLoader()
        super.onDetach()
    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // The logic gets onListItemClickInt as a callback, so it decides whether the base click
        // behaviour runs.
        m_logic.handleItemClick(position, adapter, ::onListItemClickInt)
    }

    /**
     * Gives the logic a function reference to the base implementation, which it cannot call
     * directly.
     */
    private fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(position, adapter)
    }

    override fun contractRowClicked(row: QuotesRow?, adapter: QuotesAdapter?, position: Int) {
        // With the redirect flag, a click hands the contract back to the host activity; if the
        // host is not an IQueryContractActivity, the click does nothing.
        if (requireArguments().getBoolean("cylerel.selectcontract.redirect", false)) {
            if (activity is IQueryContractActivity) {
                (activity as IQueryContractActivity).exitActivity(ContractDetailsData(row?.conidKey(), row?.record()?.description()))
            }
        } else {
            super.contractRowClicked(row, adapter, position)
        }
    }

    override fun openContractDetails(
        adapter: QuotesAdapter?,
        row: QuotesRow?,
        showEmptyStateRow: Boolean,
    ) {
        super.openContractDetails(adapter, row, showEmptyStateRow)

        // Runs after the details are opened, so the logic may close the host activity once the
        // navigation has started.
        m_logic.closeActivityIfNeeded()
    }

    /**
     *  See [m_loadMoreListener]
     */
    private val m_quotePageScrollListener = object : RecyclerView.OnScrollListener() {
        // Fires on every scroll but loads more only when the table uses
        // FixedColumnTableLayoutManager, the last row is visible (e.g. last visible index 19 with
        // 20 rows), no request is pending and the host is an IQueryContractActivity.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            (recyclerView.layoutManager as? FixedColumnTableLayoutManager)?.let {
                val itemCount: Int = it.lastVisiblePosition() + 1
                val rows = currentAdapter?.rows() ?: return
                if (itemCount != rows.size) {
                    return
                }

                // A non-null callback marks a request in flight, so repeated scroll events at the
                // bottom do not send duplicate requests.
                if (m_loadMoreListener != null) {
                    return
                }

                (activity as? IQueryContractActivity)?.let { activity ->
                    m_loadMoreListener = object : LoadMoreCallback {
                        // Each record is wrapped in a ConidKey with the record attached, its logo
                        // is queued when logos are shown, and all keys are appended in one batch.
                        override fun onRecordsLoaded(recordList: List<Record?>) {
                            val contractsCount: Int = recordList.size
                            val contractsKeysToAdd: MutableList<ConidKey> = ArrayList<ConidKey>()
                            for (i in 0 until contractsCount) {
                                val record: Record? = recordList[i]
                                val contractKey = ConidKey(record?.conidEx())
                                contractKey.setRecord(record)
                                if (m_logic.showLogos) {
                                    CompanyLogoLoader.getInstance().load(record, CompanyLogoLoader.CompanyLogoType.WHITE)
                                }
                                contractsKeysToAdd.add(contractKey)
                            }
                            currentAdapter?.appendContracts(contractsKeysToAdd)
                            // Clearing the callback allows the next bottom-of-list scroll to
                            // request another page.
                            m_loadMoreListener = null
                        }
                    }
                    // The industry code comes from the fragment arguments and may be null.
                    m_fragmentListener?.loadMore(arguments?.getString("impact.search.industry_code"), m_loadMoreListener!!)
                }
            }
        }
    }

    /**
     * Pending load-more callback; it is non-null from the request until onRecordsLoaded runs.
     */
    internal var m_loadMoreListener: LoadMoreCallback? = null

    interface LoadMoreCallback {
        fun onRecordsLoaded(recordList: List<Record?>)
    }

    interface QuoteSelectionListener {
        fun onQuoteSelected(record: Record)
    }

    /**
     * Implemented by host activities that take a selected contract back when the redirect flag is
     * set.
     */
    interface IQueryContractActivity {
        fun exitActivity(data: ContractDetailsData)
    }

    override fun quotePageScrollListener(): RecyclerView.OnScrollListener = m_quotePageScrollListener

    /**
     * Only a changed watchlist redraws the table; unchanged and error results end in the empty
     * onMessage below, so nothing is shown for them.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistChanged(message: String) {
            super.onWatchlistChanged(message)
            currentAdapter?.notifyDataSetChanged()
        }

        override fun onMessage(text: String) {
            // Messages are not shown by this fragment
        }
    }

    fun onAllQuotesInvalidated() {
        m_fragmentListener?.onAllQuotesInvalidated()
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    fun setOnImpactQuotesPredefinedFragmentListener(onGlobalSearchFragmentListener: FragmentListener?) {
        m_fragmentListener = onGlobalSearchFragmentListener
    }

    /**
     * Host callbacks for quote selection, invalidation of all quotes and paged loading.
     */
    interface FragmentListener : QuoteSelectionListener {
        fun onAllQuotesInvalidated()
        fun loadMore(industryCode: String?, loadMoreCallback: LoadMoreCallback)
    }
}
