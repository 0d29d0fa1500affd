package cylerel.activity.selectcontract

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import control.Record
import cylerel.activity.base.BaseFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.search.ImpactSearchSubscription
import cylerel.impact.search.IndustryAdapter
import cylerel.shared.activity.base.BaseSubscription
import strings.ResourceStrings

/**
 * The suggestion lists under the contract search field: recent picks, popular contracts or the
 * contracts of an industry, shown by a list fragment in R.id.contract_list_fragment_frame, with a
 * header naming the list, a loading sign and a no-results view. Its ImpactSearchSubscription loads
 * the lists; subclasses choose the layout, what to load first and how to show a list.
 */
abstract class BaseQuoteListContainerFragment : BaseFragment<ImpactSearchSubscription>(),
    ImpactQuotesPredefinedFragment.FragmentListener {

    lateinit var m_recentHeader: TextView
    lateinit var m_listLoading: View
    lateinit var m_noResults: View
    lateinit var m_noResultsText: TextView
    lateinit var m_noResultsMessage: TextView

    abstract fun allowIndustryFilter(): Boolean

    abstract fun layoutRes(): Int

    /** Starts what the view shows first (called once the view is created). */
    abstract fun loadContracts(v: View)

    abstract fun displayContractListFragment(records: List<Record?>, fromSearch: Boolean)

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any): ImpactSearchSubscription =
        ImpactSearchSubscription(
            key,
            allowIndustryFilter(),
            arguments?.getString("cylerel.selectcontract.required_derivative_sec_type"),
            arguments?.getString("cylerel.activity.conidExchange")
        )

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutRes(), container, false)
        m_recentHeader = view.findViewById(R.id.recent_label)
        m_listLoading = view.findViewById(R.id.list_loading)
        m_noResults = view.findViewById(R.id.no_results)
        m_noResultsText = view.findViewById(R.id.no_result_message)
        m_noResultsMessage = view.findViewById(R.id.no_result_details)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        loadContracts(view)
    }

    /** Recent picks are listed: their header shows, loading and no-results hide. */
    fun showRecents() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.RECENTLY_VIEWED)
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.GONE
    }

    /** The contracts of that industry are loading: the header names it, the loading sign shows. */
    open fun showLoading(industry: IndustryAdapter.IndustryItem) {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.text = industry.displayName()
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    /** Takes the list fragment out of its frame (nothing when there is none). */
    fun removeContractListFragment() {
        val fragment = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame) ?: return
        childFragmentManager.beginTransaction().remove(fragment).commitNow()
    }

    /** A list fragment is in its frame (removeContractListFragment takes it out). */
    fun hasListChildFragment(): Boolean = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame) != null

    /** A loaded list (popular or industry) from the subscription: shown, or the no-results view when empty. */
    fun contractsReceived(records: List<Record?>) {
        if (view == null || activityIfSafe == null) {
            return
        }
        if (records.isEmpty()) {
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE
            m_noResultsText.setText(R.string.IMPACT_NO_RESULTS_FOUND)
            m_noResultsMessage.text = ""
        } else {
            displayContractListFragment(records, false)
        }
    }

    fun contractsError() {
        if (view == null) {
            return
        }
        m_listLoading.visibility = View.GONE
        makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    /** The industries to filter by arrived (only asked for when allowIndustryFilter). */
    open fun industriesReceived(industries: ArrayList<IndustryAdapter.IndustryItem>, currentItemCode: String?) {
        logger().log(".industriesReceived: ${industries.size}, no industry filter here")
    }

    open fun industriesError() {
        logger().err(".industriesError")
    }

    fun makeSnackbar(message: String?) {
        val root = view ?: return
        Snackbar.make(root, message ?: "", Snackbar.LENGTH_SHORT).show()
    }
}
