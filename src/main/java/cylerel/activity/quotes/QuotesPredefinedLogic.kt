/*
 * Holds behaviour shared with a BaseQuotesFragment: finding or creating its SearchSubscription,
 * filtering list clicks, finishing the host activity and managing a logo callback. Every decision
 * reads the fragment's arguments at call time. The only state besides the callback is showLogos,
 * which is set solely in registerLogoLoader. Callers pair registerLogoLoader at attach with
 * unregisterLogoLoader at detach.
 */
package cylerel.activity.quotes

import androidx.recyclerview.widget.RecyclerView
import control.Control
import cylerel.shared.logos.CompanyLogoLoader
import quotes.QuotesRow
import remotefileloader.FileLoader
import utils.QuotesAdapter

class QuotesPredefinedLogic<T : QuotesData>(private val m_fragment: BaseQuotesFragment<T>) {

    /**
     * Any logo callback redraws the whole current adapter; symbol and type are unused.
     */
    private val logoListener = FileLoader.CompanyLogoCallback { symbol, type ->
        m_fragment.currentAdapter?.notifyDataSetChanged()
    }

    var showLogos: Boolean = false
        private set

    fun getOrCreateSubscription(): SearchSubscription {
        val subscription = m_fragment.locateSubscription() as SearchSubscription?
            ?: SearchSubscription(
                m_fragment.createSubscriptionKey(),
                m_fragment.arguments?.getString(QUOTES_LAYOUT_NAME)
            )

        // Arguments are applied to both reused and newly built subscriptions.
        subscription.applyArguments(m_fragment.arguments)
        return subscription
    }

    fun closeActivityIfNeeded() {
        val keepActivity = m_fragment.requireArguments().getBoolean(KEEP_ACTIVITY, false)
        if (!keepActivity) {
            m_fragment.activity?.finish()
        }
    }

    fun handleItemClick(
        position: Int,
        adapter: RecyclerView.Adapter<*>,
        function: (position: Int, adapter: RecyclerView.Adapter<*>) -> Unit
    ) {
        // A null row ends handling silently.
        val row = (adapter as QuotesAdapter).getRow(position) as QuotesRow? ?: return
        // Blocked only when the mobile auth redirect is active and the row is highlighted; for
        // example, redirect on with an unhighlighted row still proceeds.
        val blockOpenContractDetail = Control.getInstance().pinRequired().redirectMobileAuth() &&
                row.isHighlighted
        if (!blockOpenContractDetail) {
            function(position, adapter)
        }
    }

    fun registerLogoLoader() {
        // A missing key reads as false, leaving logos off.
        showLogos = m_fragment.requireArguments().getBoolean(SHOW_LOGOS)
        if (showLogos) {
            CompanyLogoLoader.B().k(logoListener)
        }
    }

    fun unregisterLogoLoader() {
        // Runs without checking showLogos, so it is reached even when nothing was registered.
        CompanyLogoLoader.B().o(logoListener)
    }

    companion object {
        private const val QUOTES_LAYOUT_NAME = "cylerel.layout_id"
        private const val KEEP_ACTIVITY = "cylerel.quotes.KEEP_ACTIVITY"
        private const val SHOW_LOGOS = "cylerel.show_logos"
    }
}
