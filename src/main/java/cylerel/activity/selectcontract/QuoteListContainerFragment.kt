/*
 * Shows the recent contracts of an ImpactSearchSubscription in a child QuotesPredefinedFragment,
 * above which sits an active-quote row driven by ActiveQuoteWrapper. loadContracts picks either
 * the recents list or a "no recent searches" empty state. displayContractListFragment turns the
 * records into ContractDetailsData and swaps the child fragment in synchronously. The wrapper is
 * created in onViewCreatedGuarded, gets its logo listener added on resume and removed on pause,
 * and is dropped on destroy. updateActiveContract binds a record on the UI thread, and quote
 * selections from both the row and the list are forwarded to
 * QueryContractActivity.searchForContract.
 */
package cylerel.activity.selectcontract

import android.os.Bundle
import android.view.View
import contractdetails.ContractDetailsData
import control.Record
import cylerel.activity.quotes.QuotesPredefinedFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.search.ImpactSearchSubscription
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.util.BaseUIUtil
import conid.ConidKey
import strings.ResourceStrings

class QuoteListContainerFragment : BaseQuoteListContainerFragment() {
    /**
     * This is null before onViewCreatedGuarded and after onDestroyGuarded. Every use goes through
     * ?., so calls made in those windows do nothing.
     */
    private var activeQuoteWrapper: ActiveQuoteWrapper? = null


    /**
     * The same value is passed to ImpactSearchSubscription in createSubscription.
     */
    override fun allowIndustryFilter(): Boolean {
        return false
    }

    override fun loadContracts(progressView: View) {
        val subscription = getOrCreateSubscription() as ImpactSearchSubscription
        // With no recent contracts, this takes the same path as onAllQuotesInvalidated: any old
        // list child is removed and the empty state is shown.
        if (subscription.recentContracts().isNotEmpty()) {
            showRecents()
            displayContractListFragment(subscription.recentRecords(), true)
        } else {
            onAllQuotesInvalidated()
        }
    }

    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showNoRecents()
    }

    override fun loadMore(
        pageName: String?,
        loadMoreCallback: ImpactQuotesPredefinedFragment.LoadMoreCallback
    ) {
    }

    // The empty-state view stays hidden while the active quote row is shown.
    fun showNoRecents() {
        m_noResults.visibility = if (activeQuoteWrapper?.isShown() == true) View.GONE else View.VISIBLE
        m_listLoading.visibility = View.GONE
        m_recentHeader.visibility = View.GONE
        m_noResultsText.text = ResourceStrings.getString(R.string.NO_RECENT_SEARCHES)
        m_noResultsMessage.text = ResourceStrings.getString(R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN)
        // Clears any earlier click handler, so in this state the message is plain text.
        m_noResultsMessage.setOnClickListener(null)
    }

    /**
     * Acts only when the host is a QueryContractActivity. Any other host ignores the selection.
     * ActiveQuoteWrapper also calls this, because bind receives this fragment.
     */
    override fun onQuoteSelected(clicked: Record) {
        val baseQueryContractActivity = activity
        if (baseQueryContractActivity is QueryContractActivity) {
            baseQueryContractActivity.searchForContract(clicked)
        }
    }

    override fun displayContractListFragment(contracts: List<Record?>, scrollToLoadMore: Boolean) {
        val subscription = getOrCreateSubscription() as ImpactSearchSubscription
        val baseQueryContractActivity = activity
        // Leaves the screen unchanged when the subscription has no recent contracts, when the host
        // is not a BaseQueryContractActivity, or when the host is finishing. In those cases a
        // non-empty contracts list is still not shown.
        if (subscription.recentContracts().isEmpty() ||
            baseQueryContractActivity !is BaseQueryContractActivity || baseQueryContractActivity.isFinishing) {
            return
        }
        m_listLoading.visibility = View.GONE
        m_noResults.visibility = View.GONE
        val impactQuotesFragment = QuotesPredefinedFragment()
        val bundle = Bundle()
        // Builds one ContractDetailsData per input record, in the same order. A null record is
        // still passed through ConidKey and setRecord, so the array length always equals
        // contracts.size.
        val contractDetails = arrayOfNulls<ContractDetailsData>(contracts.size)
        for (recordIndex in contracts.indices) {
            val contractRecord = contracts[recordIndex]
            val conidKey = ConidKey(contractRecord?.conidExchObj())
            conidKey.setRecord(contractRecord)
            contractDetails[recordIndex] = ContractDetailsData(conidKey)
        }

        bundle.putParcelableArray("cylerel.quotes.contracts", contractDetails)
        bundle.putString("cylerel.quotes.pageName", "")
        bundle.putString("cylerel.layout_id", "RECENT_CONTRACTS")
        bundle.putBoolean("cylerel.gfis_data_in_use", false)
        // Set to true when the host either returns on exit or has a redirect.
        bundle.putBoolean("cylerel.selectcontract.redirect", baseQueryContractActivity.returnOnExit || baseQueryContractActivity.hasRedirect())
        bundle.putBoolean("cylerel.show_logos", true)
        bundle.putString("impact.search.industry_code", (this.subscription!! as ImpactSearchSubscription).industryCode())
        impactQuotesFragment.arguments = bundle

        // Registers this fragment as the child's listener.
        impactQuotesFragment.setOnImpactQuotesPredefinedFragmentListener(this)

        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(
            R.id.contract_list_fragment_frame,
            impactQuotesFragment
        )
        // commitNow applies the replace before returning, so the new list child is attached by the
        // time this method ends.
        fragmentTransaction.commitNow()
    }

    override fun layoutRes(): Int {
        return R.layout.quote_list_container_fragment
    }

    /**
     * extraData is ignored. Both strings come from the fragment arguments and are null when
     * arguments or the key are missing.
     */
    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): ImpactSearchSubscription {
        val requiredDerivativeSecType: String? =
            arguments?.getString("cylerel.selectcontract.required_derivative_sec_type")
        val conidExchange: String? = arguments?.getString("cylerel.activity.conidExchange")

        return ImpactSearchSubscription(subscriptionKey, allowIndustryFilter(), requiredDerivativeSecType, conidExchange)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        activeQuoteWrapper?.resumeLogos()
    }

    override fun onPauseGuarded() {
        // Removes the loader listener before the base pause runs, matching the add in
        // onResumeGuarded.
        activeQuoteWrapper?.pauseLogos()
        super.onPauseGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val activeContractContainer = view.findViewById<View>(R.id.active_quote_container)
        // Wraps the container found in the freshly created view. ActiveQuoteWrapper hides it until
        // the first bind.
        activeQuoteWrapper = ActiveQuoteWrapper(activeContractContainer)
    }

    override fun onDestroyGuarded() {
        activeQuoteWrapper = null
        super.onDestroyGuarded()
    }

    /**
     * Callable from any thread. The work is posted to the UI thread and skipped if activityIfSafe
     * is null at that point.
     */
    fun updateActiveContract(activeContract: Record) = BaseUIUtil.runOnUiThread {
        activityIfSafe ?: return@runOnUiThread

        activeQuoteWrapper?.bind(activeContract, this)
        activeQuoteWrapper?.run {
            // After bind the row is visible. If no list child is present, the empty-state view
            // that showNoRecents may have made visible is hidden here.
            if (isShown() && !hasListChildFragment()) {
                m_noResults.visibility = View.GONE
            }
        }

    }
}
