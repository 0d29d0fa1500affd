/*
 * Runs one screener scan for each new arguments Bundle and lists the results. onResumeGuarded
 * starts a scan when the arguments object differs from the one last scanned, and the loading view
 * shows meanwhile. Each callback checks that its arguments are still the current ones, so a
 * replaced scan's late result is dropped. showResults then builds a new QuotesPredefinedFragment,
 * or removes it and shows the no-results view when nothing was found. Picks come back through
 * FragmentListener.
 */
package cylerel.impact.search.scanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import conid.ConidKey
import contractdetails.ContractDetailsData
import control.Control
import control.Record
import cylerel.activity.base.BaseFragment
import cylerel.activity.quotes.QuotesPredefinedFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.util.BaseUIUtil
import org.json.JSONObject
import scanner.ScanParams
import scanner.ScanSnapshotCallback
import utils.LogUtils

/**
 * The instruments a stock/ETF screener finds (ScannerInstrumentsActivity): one scanner snapshot
 * (35=SC, Control.requestSnapshotForScan) with the type's filters id as scan code, its instruments id
 * as instrument and, when the user's scanner params are used, the user's filters merged into one
 * filter object. The contracts are listed in rank order by a QuotesPredefinedFragment in
 * R.id.contract_list_fragment_frame; picking one hands it back to the screen (IQueryContractActivity).
 * The scan runs again whenever the screen gives the fragment new arguments (onNewIntent).
 */
class ScannerInstrumentsFragment : BaseFragment<BaseSubscription>(), ImpactQuotesPredefinedFragment.FragmentListener {
    private var m_listLoading: View? = null
    private var m_noResults: View? = null
    /** The arguments the last scan ran with. */
    private var m_scannedArguments: Bundle? = null

    /**
     * There is no subscription; the arguments alone drive the scan.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any): BaseSubscription =
        BaseSubscription.EMPTY

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scanner_instruments_fragment, container, false)
        m_listLoading = view.findViewById(R.id.list_loading)
        m_noResults = view.findViewById(R.id.no_results)
        return view
    }

    /**
     * The check compares identity, not contents. Resuming with the same Bundle does not scan
     * again, but a new Bundle with equal contents does.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val args = arguments
        if (args != null && args !== m_scannedArguments) {
            m_scannedArguments = args
            requestScan(args)
        }
    }

    private fun requestScan(args: Bundle) {
        // The type is stored by ordinal (see createArguments); a missing key gives STOCKS.
        val type = ScannerType.values()[args.getInt(TYPE_KEY, ScannerType.STOCKS.ordinal)]
        var filters: JSONObject? = null
        if (args.getBoolean(USER_SCANNER_PARAMS_KEY, false)) {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val list = args.getSerializable(FILTERS_KEY) as? ArrayList<ScannerFilterModel.ScannerFilter>
            list?.forEach { filter ->
                val json = filter.json()
                // The object is made only when a filter exists, so a null or empty list leaves
                // filters null. Later filters overwrite same-named params: {"a":1} then
                // {"a":2,"b":3} gives {"a":2,"b":3}.
                val merged = filters ?: JSONObject().also { filters = it }
                json.keys().forEach { name -> merged.put(name, json.get(name)) }
            }
        }
        m_listLoading?.visibility = View.VISIBLE
        m_noResults?.visibility = View.GONE
        // The type's filters id is the scan code and its instruments id the instrument.
        val params = ScanParams(type.m_filtersFixId, type.m_instrumentsFixId, null, filters)
        val requestId = Control.getInstance().requestSnapshotForScan(params, object : ScanSnapshotCallback {
            override fun onError(errors: Array<String>) {
                LogUtils.logError("ScannerInstrumentsFragment: scan failed " + errors.joinToString("; "))
                // A failed scan shows the no-results view, unless newer arguments have replaced
                // this scan.
                BaseUIUtil.runOnUiThread { if (args === m_scannedArguments) showResults(emptyList()) }
            }

            override fun onResult(results: List<String>) {
                BaseUIUtil.runOnUiThread { if (args === m_scannedArguments) showResults(results) }
            }
        })
        // This call is synchronous, so the loading view is hidden at once.
        if (requestId == null) {
            // not connected: nothing was sent
            showResults(emptyList())
        }
    }

    private fun showResults(conidExs: List<String>) {
        // Callbacks can arrive after the view or activity is gone; nothing is shown then.
        if (view == null || activityIfSafe == null) {
            return
        }
        m_listLoading?.visibility = View.GONE
        if (conidExs.isEmpty()) {
            m_noResults?.visibility = View.VISIBLE
            // The previous list is removed so its contracts do not stay under the no-results view.
            val frame = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
            if (frame != null) {
                childFragmentManager.beginTransaction().remove(frame).commitNow()
            }
            return
        }
        m_noResults?.visibility = View.GONE
        // Each key carries the Record Control already has, and the scan's rank order is kept.
        val contracts = Array(conidExs.size) { i ->
            val key = ConidKey(conidExs[i])
            key.setRecord(Control.getInstance().getRecord(conidExs[i]))
            ContractDetailsData(key)
        }
        val bundle = Bundle()
        bundle.putParcelableArray("cylerel.quotes.contracts", contracts)
        bundle.putString("cylerel.quotes.pageName", "")
        bundle.putString("cylerel.layout_id", "RECENT_CONTRACTS")
        bundle.putBoolean("cylerel.gfis_data_in_use", false)
        bundle.putBoolean("cylerel.selectcontract.redirect", true)
        bundle.putBoolean("cylerel.quotes.KEEP_ACTIVITY", true)
        bundle.putBoolean("cylerel.show_logos", true)
        val list = QuotesPredefinedFragment()
        list.arguments = bundle
        list.setOnImpactQuotesPredefinedFragmentListener(this)
        // A new list fragment replaces the old one each time. commitNow applies it at once, so the
        // next showResults finds the current child.
        childFragmentManager.beginTransaction().replace(R.id.contract_list_fragment_frame, list).commitNow()
    }

    /** A picked contract goes back to the screen that asked for it. */
    override fun onQuoteSelected(record: Record) {
        // A host that does not implement IQueryContractActivity ignores the pick.
        val host = activity as? ImpactQuotesPredefinedFragment.IQueryContractActivity ?: return
        val key = ConidKey(record.conidExchObj())
        key.setRecord(record)
        host.exitActivity(ContractDetailsData(key))
    }

    override fun onAllQuotesInvalidated() {
        // The no-results view stays until new arguments start another scan.
        showResults(emptyList())
    }

    /** One snapshot: there is no next page. */
    override fun loadMore(industryCode: String?, loadMoreCallback: ImpactQuotesPredefinedFragment.LoadMoreCallback) {
    }

    companion object {
        private const val TYPE_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsFragment.TYPE"
        private const val FILTERS_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsFragment.FILTERS"
        private const val USER_SCANNER_PARAMS_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsFragment.USER_SCANNER_PARAMS"

        /** The fragment's arguments: the scanner type, the filters and whether the user's scanner params (the filters) apply. */
        @JvmStatic
        fun createArguments(type: ScannerType, filters: ArrayList<ScannerFilterModel.ScannerFilter>, userScannerParams: Boolean): Bundle {
            val args = Bundle()
            // Stored by ordinal to match the values() lookup in requestScan.
            args.putInt(TYPE_KEY, type.ordinal)
            args.putSerializable(FILTERS_KEY, filters)
            args.putBoolean(USER_SCANNER_PARAMS_KEY, userScannerParams)
            return args
        }
    }
}
