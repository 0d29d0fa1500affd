/*
 * Fragment showing a predefined quotes list whose behaviour comes from its arguments bundle:
 * layout id, header visibility, GFIS flag, keep-activity and show-logos. Subscription lookup, the
 * logo listener, click filtering and closing the activity are delegated to a QuotesPredefinedLogic
 * built with this fragment. A list click flows onListItemClick → logic.handleItemClick →
 * onListItemClickInt → base handler. A contract-row click goes to the external listener if one is
 * set, otherwise to the base class. The logo listener is registered on attach and unregistered on
 * detach.
 */
package cylerel.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import control.Control
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr
import quotes.QuotesPage
import quotes.QuotesRow
import model.BaseColumnModel
import utils.LogUtils
import utils.QuotesAdapter

open class QuotesPredefinedFragment : SimpleQuotesFragment<SearchSubscription>() {

    private var m_fragmentListener: ImpactQuotesPredefinedFragment.FragmentListener? = null

    /**
     * The logic holds only this fragment and reads arguments at call time, so creating it in a
     * field initializer is fine.
     */
    private val m_logic = QuotesPredefinedLogic(this)

    override fun quotePageScrollListener(): Nothing? {
        return null
    }

    override fun createQuotesAdapter(page: QuotesPage, isCompact: Boolean): QuotesAdapter {
        // Re-applies the current arguments to an existing subscription before the adapter is
        // built; when none exists yet, this step does nothing.
        run {
            val subscription = subscription
            subscription?.applyArguments(arguments)
        }
        return object : QuotesAdapter(
            this@QuotesPredefinedFragment,
            page,
            isCompact,
            m_tableRowListener,
            quotesSubscription(),
            R.layout.predefined_quote_row,
            R.layout.predefined_quote_row_fake,
            R.layout.table_header_row,
            arguments?.getString("cylerel.layout_id")
        ) {
            override fun isHeaderVisible(): Boolean {
                return this@QuotesPredefinedFragment.arguments?.getBoolean("cylerel.quoes.showHeader", false) == true
            }

            // Only requested while the mobile auth redirect is active and GFIS data is in use (or no arguments are set)
            override fun refreshExtraData() {
                if (Control.getInstance().pinRequired().redirectMobileAuth()) {
                    if (this@QuotesPredefinedFragment.arguments?.getBoolean("cylerel.gfis_data_in_use") != false) {
                        super.refreshExtraData()
                    }
                }
            }

            /**
             * Every row, including null, gets the same view type, so all rows inflate the
             * predefined row layout.
             */
            override fun getQuoteRowType(quotesRow: QuotesRow?): Int {
                return 3
            }

            /**
             * Routes the generic row path through getQuoteRowType so both paths agree.
             */
            override fun getRowType(row: BaseColumnModel?): Int {
                return getQuoteRowType(row as QuotesRow?)
            }
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): SearchSubscription {
        // Ignores the given key and extra data; the logic reuses a located subscription or builds
        // one with the fragment's own key.
        return m_logic.getOrCreateSubscription()
    }

    /**
     * Empty title, and the progress-bar hooks below are deliberate no-ops.
     */
    override fun getTitle(): String = ""

    override fun showProgressBar() {
    }

    override fun hideProgressBar() {
    }

    override fun includeAllContractsInQd(): Boolean {
        return false
    }

    override fun onAttachGuarded(context: Context) {
        // Reads the show-logos flag through requireArguments, so arguments must already be set
        // when the fragment attaches.
        m_logic.registerLogoLoader()
        super.onAttachGuarded(context)
    }

    /**
     * Bridge that lets the logic's callback reach the base onListItemClick, which a lambda outside
     * this class cannot call through super.
     */
    internal fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(position, adapter)
    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // The click reaches the base handler only if handleItemClick lets it through.
        m_logic.handleItemClick(position, adapter, this::onListItemClickInt)
    }

    override fun onDetach() {
        m_logic.unregisterLogoLoader()
        super.onDetach()
    }

    override fun contractRowClicked(row: QuotesRow, adapter: QuotesAdapter?, position: Int) {
        val record = row.record
        // A row without a record is logged and ignored instead of opening details.
        if (record == null) {
            LogUtils.logError("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.")
            return
        }
        // A registered listener takes priority, and the base row-click handling is skipped
        // entirely.
        if (m_fragmentListener != null) {
            m_fragmentListener?.onQuoteSelected(record)
        } else {
            super.contractRowClicked(row, adapter, position)
        }
    }

    override fun openContractDetails(adapter: QuotesAdapter?, row: QuotesRow?, fromMenu: Boolean) {
        super.openContractDetails(adapter, row, fromMenu)
        // Runs after details are opened, finishing the host activity unless KEEP_ACTIVITY is set.
        m_logic.closeActivityIfNeeded()
    }

    fun onAllQuotesInvalidated() {
        // Does nothing when no listener is registered.
        m_fragmentListener?.onAllQuotesInvalidated()
    }

    fun setOnImpactQuotesPredefinedFragmentListener(listener: ImpactQuotesPredefinedFragment.FragmentListener?) {
        m_fragmentListener = listener
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.quotes_predefined, container, false)
    }

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) {
    }

    override fun layoutType(): String {
        // Falls back to "RECENT_CONTRACTS" when the key is absent; throws if the fragment has no
        // arguments.
        return requireArguments().getString("cylerel.layout_id", "RECENT_CONTRACTS")
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }
}
