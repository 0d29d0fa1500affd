/*
 * An activity that lists contracts for a swap-holdings choice and returns the chosen one as an
 * activity result. onCreateGuarded sets the title, the layout, the empty-state texts and back
 * navigation, then starts in the loading state. Results arrive through companiesReceived or
 * companiesError, which hide loading and then show either the list, the empty view or a snackbar.
 * The list is an ImpactQuotesPredefinedFragment with redirect set, committed synchronously.
 * exitActivity packs the selected ContractDetailsData, the derived symbol, security type and
 * exchange, and the incoming mirror data into a RESULT_OK intent, then finishes.
 */
package cylerel.activity.selectcontract

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.contract.SecType
import com.google.android.material.snackbar.Snackbar
import contractdetails.ContractDetailsData
import control.Control
import control.ControlFlags
import control.Record
import cylerel.activity.base.BaseActivity
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.shared.util.BaseUIUtil
import conid.ConidKey
import strings.ResourceStrings
import utils.LogUtils

class SwapHoldingsActivity : BaseActivity<SwapHoldingsSubscription>(), ImpactQuotesPredefinedFragment.IQueryContractActivity {
    /**
     * These three views are assigned in onCreateGuarded. companiesReceived, companiesError and
     * showLoading must not run before that.
     */
    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View
    var m_subscription: SwapHoldingsSubscription? = null

    /**
     * Resolved lazily and cached: first an existing subscription from locateSubscription, and if
     * none exists, a new one with a fresh key. Later calls return the same instance.
     */
    override fun getSubscription(): SwapHoldingsSubscription {
        if (m_subscription == null) {
            val subscription = this.locateSubscription()
            if (subscription != null) {
                m_subscription = subscription
            } else {
                val subscriptionKey = createSubscriptionKey()
                m_subscription = SwapHoldingsSubscription(subscriptionKey)
            }
        }
        return m_subscription as SwapHoldingsSubscription
    }

    private fun displayContractListFragment(contracts: List<Record?>) {
        // Skipped while finishing, so a late result does not start a fragment transaction on a
        // closing activity.
        if (isFinishing) return

        val impactQuotesFragment = ImpactQuotesPredefinedFragment()
        val bundle = Bundle()
        val contractDetails = arrayOfNulls<ContractDetailsData>(contracts.size)
        for (recordIndex in contracts.indices) {
            val contractRecord = contracts[recordIndex]
            val conidKey = ConidKey(contractRecord?.conidExchObj())
            conidKey.setRecord(contractRecord)
            contractDetails[recordIndex] = ContractDetailsData(conidKey)
        }

        bundle.putParcelableArray("cylerel.quotes.contracts", contractDetails)
        bundle.putString("cylerel.quotes.pageName", "")
        // The layout id depends only on ControlFlags.isGlobalVersion.
        bundle.putString(
            "cylerel.layout_id",
            if (ControlFlags.isGlobalVersion()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS"
                else "IMPACT_SWAP_HOLDINGS_CONTRACTS"
        )
        // In this activity redirect is always true, unlike QuoteListContainerFragment, where it
        // depends on the host.
        bundle.putBoolean("cylerel.selectcontract.redirect", true)
        impactQuotesFragment.arguments = bundle

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.contract_list_fragment_frame, impactQuotesFragment)
        // commitNow replaces any earlier list in the frame before returning.
        fragmentTransaction.commitNow()
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    /**
     * Hides the loading indicator and reports the error in a snackbar. The list and the empty view
     * keep their current visibility.
     */
    fun companiesError() {
        LogUtils.logError("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    /**
     * Loading is hidden in both branches. An empty list shows the no-positions view instead of an
     * empty fragment.
     */
    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    /**
     * The result carries the selected data under "cylerel.contractdetails.data", the fields from
     * putContractExtras, and the mirror data copied from the launching intent. The mirror data is
     * null when the launching intent had no extras or no such key.
     */
    override fun exitActivity(contractSelected: ContractDetailsData) {
        val exit = Intent()
        exit.putExtra("cylerel.contractdetails.data", contractSelected)
        this.putContractExtras(exit, contractSelected)
        val intent = getIntent()
        val extras = intent.extras
        exit.putExtra("cylerel.form.selectcontract.mirror_data", extras?.getString("cylerel.form.selectcontract.mirror_data"))
        setResult(RESULT_OK, exit)
        finish()
    }

    fun makeSnackbar(message: String?) {
        // message must be non-null. A duration of -1 is Snackbar.LENGTH_SHORT. The snackbar is
        // anchored to the contract list view.
        val snackbar = Snackbar.make(findViewById(R.id.contract_list_view), message!!, -1)
        snackbar.show()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The title depends on whether pinRequired reports a single account.
        setTitle(if ((Control.getInstance().pinRequired().isSingleAccount())) R.string.IMPACT_SWAP_HOLDINGS else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)
        setContentView(R.layout.swap_holdings)
        m_contractListFragmentContainer = this.findViewById(R.id.contract_list_view)
        m_listLoading = this.findViewById(R.id.list_loading)
        m_noResultsView = this.findViewById(R.id.no_results)

        val noResultMessage = this.findViewById<TextView>(R.id.no_result_message)
        val noResultDetails = this.findViewById<TextView>(R.id.no_result_details)
        noResultMessage.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultDetails.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        val toolbar = getTwsToolbar()
        toolbar?.navigationView?.setOnClickListener(View.OnClickListener { onBackPressed() })

        // The screen stays in the loading state until companiesReceived or companiesError is
        // called.
        showLoading()
    }

    /**
     * contractInfo must be non-null. The preferred symbol is built from the conidEx, the parsed
     * SecType and the holder's symbol, expiry, strike, right and multiplier.
     */
    private fun putContractExtras(exit: Intent, contractDetailsData: ContractDetailsData) {
        val holder = contractDetailsData.contractInfo()
        val secType = holder!!.secType()
        val preferredSymbol = BaseUIUtil
            .getPreferredSymbol(contractDetailsData.conidEx(), SecType.fromCode(secType), holder.symbol(), holder.expiry(), holder.strike(), holder.right(), holder.multiplier())
        exit.putExtra("cylerel.activity.conidExchange", contractDetailsData.conidEx())
        exit.putExtra("cylerel.activity.secType", secType)
        exit.putExtra("cylerel.activity.symbol", preferredSymbol)
        exit.putExtra("cylerel.activity.exchange", contractDetailsData.conidExchange().exchange())
    }

    private fun removeContractListFragment() {
        val frameById = supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (frameById != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(frameById)
            transaction.commitNow()
        }
    }
    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }
}
