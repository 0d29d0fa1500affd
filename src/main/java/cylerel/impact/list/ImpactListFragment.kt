/*
 * Shows a list of contracts under a collapsing toolbar. onCreateGuarded creates the subscription,
 * and onCreateViewGuarded inflates the layout, binds the views and starts in the loading state.
 * companiesReceived or companiesError end that state by showing a child quotes fragment, the
 * no-results view or a snackbar. A watchlist-result broadcast receiver is registered once the view
 * exists and unregistered when it is destroyed, and its messages appear as snackbars.
 */
package cylerel.impact.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import control.Record
import cylerel.activity.base.BaseFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.quotes.ImpactQuotesUtils
import cylerel.shared.activity.base.BaseSubscription
import conid.ConidKey
import contractdetails.ContractDetailsData
import impactlist.ImpactListSubscription
import impactlist.TitleDataModel
import impactlist.TitleViewModel
import org.json.JSONException
import strings.ResourceStrings
import utils.LogUtils
import kotlin.math.abs

class ImpactListFragment : BaseFragment<ImpactListSubscription>(), AppBarLayout.OnOffsetChangedListener {

    /**
     * These views are bound in onCreateViewGuarded; calling companiesReceived, companiesError,
     * makeSnackbar or updateTitle before then throws UninitializedPropertyAccessException.
     */
    lateinit var m_contractListFragmentContainer : View
    lateinit var m_listLoading : View
    lateinit var m_noResultsView : View
    lateinit var m_titleView : View
    lateinit var m_titleViewModel : TitleViewModel

    /**
     * Forwards each text it receives to makeSnackbar; it exists for the fragment's whole life but
     * is registered only between onViewCreatedGuarded and onDestroyViewGuarded.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onMessage(text: String) {
            makeSnackbar(text)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactListSubscription {
        return ImpactListSubscription(key)
    }

    private fun displayContractListFragment(contracts: List<Record?>) {

        // Nothing is built once the host activity is finishing.
        if(requireActivity().isFinishing) return

        val frag : Fragment = ImpactQuotesPredefinedFragment()
        val args = Bundle()

        val conidKeys: MutableList<ContractDetailsData> = ArrayList(contracts.size)

        // Null records are not filtered out, so there is one entry per element of contracts; three
        // records give three ContractDetailsData items.
        contracts.forEach {
            val conidKey = ConidKey(it?.conid())
            conidKey.setRecord(it)
            conidKeys.add(ContractDetailsData(conidKey))
        }

        args.putParcelableArray("cylerel.quotes.contracts", conidKeys.toTypedArray())
        args.putString("cylerel.quotes.pageName", "")
        args.putString("cylerel.layout_id", "IMPACT_LIST_QUOTES")
        args.putBoolean("cylerel.show_logos", true)
        args.putBoolean("cylerel.quotes.KEEP_ACTIVITY", true)

        frag.arguments = args
        val fm = childFragmentManager
        val tx = fm.beginTransaction()
        tx.replace(R.id.contract_list_fragment_frame, frag)
        // commitNow applies the change synchronously, and replace swaps out any list shown by an
        // earlier call rather than stacking a second one.
        tx.commitNow()
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    /**
     * Hides the spinner but leaves the no-results view hidden, so the failure shows only through
     * the snackbar.
     */
    fun companiesError() {
        LogUtils.logError("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        val text = ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS)
        makeSnackbar(text)
    }

    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE

        // The spinner is hidden in both branches; an empty list shows the no-results view and
        // never creates a child fragment.
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    fun makeSnackbar(text : String) {
        Snackbar.make(m_contractListFragmentContainer, text, Snackbar.LENGTH_SHORT).show()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The subscription is obtained before any view exists.
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = layoutInflater.inflate(R.layout.impact_list_quotes, container, false)

        val contractListFragmentContainer = root.findViewById<View>(R.id.contract_list_view)
        val listLoading = root.findViewById<View>(R.id.list_loading)
        val noResults = root.findViewById<View>(R.id.no_results)
        val toolbarPanel = root.findViewById<View>(R.id.toolbarPanel)

        m_contractListFragmentContainer = contractListFragmentContainer
        m_listLoading = listLoading
        m_noResultsView = noResults
        m_titleView = toolbarPanel
        m_titleViewModel = TitleViewModel(m_titleView)
        // The safe call makes the back button do nothing once the fragment is no longer attached
        // to an activity.
        m_titleViewModel.setOnBackClickListener { this.activity?.onBackPressed() }

        val appBarLayout = root.findViewById<AppBarLayout>(R.id.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(this)

        val noResultView = root.findViewById<TextView>(R.id.no_result_message)
        val noResultDetailsView = root.findViewById<TextView>(R.id.no_result_details)

        noResultView.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultDetailsView.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // The screen stays in this loading state until companiesReceived or companiesError runs.
        showLoading()

        return root
    }

    override fun onDestroyViewGuarded() {
        val universalBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
        // Pairs with the registration in onViewCreatedGuarded, so each view lifecycle registers
        // the receiver once and removes it before the view goes away.
        m_broadcastReceiver.unregister(universalBroadcastManager)

        super.onDestroyViewGuarded()
    }

    // Shows the toolbar title only when the app bar is fully collapsed
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
        val root = m_titleView
        val title = root.findViewById<View>(R.id.target)

        // Offsets run from zero down to minus the scroll range; with a range of 300, an offset of
        // -300 gives 300 and shows the title, while -299 hides it.
        val abs = abs(offset)
        val totalScrollRange = appBarLayout!!.totalScrollRange

        if(abs == totalScrollRange) {
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        val universalBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
        m_broadcastReceiver.register(universalBroadcastManager)
    }

    fun updateTitle(titleData : TitleDataModel) {
        m_titleViewModel.update(titleData)
    }
}
