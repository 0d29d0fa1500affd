/*
 * Hosts one scanner-results fragment and returns a chosen contract to its caller as an activity
 * result. Callers build the launch intent with a createStartIntent factory, which stores the
 * scanner type ordinal, a flag for the filters button, and a fragment arguments bundle.
 * createFragment and onNewIntentGuarded pass that bundle to the fragment, onCreateGuarded sets the
 * title and optional filters button from the same extras, and exitActivity returns the contract
 * for getResult to read.
 */
package cylerel.impact.search.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import contractdetails.ContractDetailsData
import cylerel.activity.base.BaseSingleFragmentActivity
import cylerel.activity.scanners.ScannerFiltersActivity
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.search.scanner.ScannerFilterModel.ScannerFilter
import cylerel.shared.persistent.UserPersistentStorage
import org.json.JSONObject
import utils.LogUtils

class ScannerInstrumentsActivity : BaseSingleFragmentActivity<ScannerInstrumentsFragment?>(), ImpactQuotesPredefinedFragment.IQueryContractActivity {
    override fun allowShowNavMenu(): Boolean = false

    override fun createFragment(): ScannerInstrumentsFragment {
        val fragment = ScannerInstrumentsFragment()
        // The bundle is passed as it is, so the fragment gets null arguments if the intent has no
        // ARGUMENTS_KEY extra.
        fragment.arguments = intent.getBundleExtra(ARGUMENTS_KEY)
        return fragment
    }

    override fun customTitleLayoutId(): Int {
        // The same extra also decides in onCreateGuarded whether a filters click listener is
        // attached.
        return if (intent.getBooleanExtra(CAN_OPEN_FILTERS_KEY, false)) {
            R.layout.window_title_scanner_instrument
        } else {
            R.layout.window_title_nofyi_back
        }
    }

    override fun setupBackPressed() {
        // Without a toolbar, back navigation setup is skipped.
        val toolbar = twsToolbar ?: return
        val backNavigationView = toolbar.navigationView
        if (backNavigationView != null) {
            backNavigationView.setOnClickListener { onBackPressed() }
        }
    }

    private fun setupTitleText() {
        // -1 marks a missing extra; otherwise the value is the ordinal written by
        // createStartIntent, so ordinal 0 maps back to ScannerType.values()[0].
        val typeValue = intent.getIntExtra(TYPE_KEY, -1)
        val type = if (typeValue == -1) {
            LogUtils.logError("No Type is provided in ScannerResultsActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        } else {
            ScannerType.values()[typeValue]
        }
        setTitle(type.m_actionStringId)
    }

    override fun exitActivity(contractSelectedParcelable: ContractDetailsData) {
        // The contract goes under RESULT_KEY, which is where getResult looks for it.
        setResult(Activity.RESULT_OK, createResultIntent(contractSelectedParcelable))
        finish()
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        setupTitleText()
        setupBackPressed()
        // Returns early so no filters listener is set when the launch intent did not allow it.
        if (!intent.getBooleanExtra(CAN_OPEN_FILTERS_KEY, false)) return
        findViewById<View?>(R.id.filters)?.setOnClickListener {
            val intent = Intent(this, ScannerFiltersActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The qualified this@ is needed because the local intent shadows the activity's own
            // intent; the type ordinal, or -1 if absent, is forwarded unchanged.
            intent.putExtra(TYPE_KEY, this@ScannerInstrumentsActivity.intent.getIntExtra(TYPE_KEY, -1))
            startActivity(intent)
        }
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)
        // Only the existing fragment's arguments are replaced here; nothing in this method reloads
        // the fragment.
        fragment()?.also { s ->
            s.arguments = intent.getBundleExtra(ARGUMENTS_KEY)
        }
    }

    override fun supportsTheming() = true

    override fun supportsWideScreen() = true

    companion object {
        const val TYPE_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"
        private const val RESULT_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY"
        private const val ARGUMENTS_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY"
        private const val CAN_OPEN_FILTERS_KEY = "cylerel.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY"

        @JvmStatic
        fun createStartIntent(context: Context, type: ScannerType, filters: ArrayList<ScannerFilter>,
                              userScannerParams: Boolean, changedFilters: Boolean) = Intent(context, ScannerInstrumentsActivity::class.java).apply {
            putExtra(TYPE_KEY, type.ordinal)
            putExtra(CAN_OPEN_FILTERS_KEY, changedFilters)
            putExtra(ARGUMENTS_KEY, ScannerInstrumentsFragment.createArguments(type, filters, userScannerParams))
        }

        @JvmStatic
        fun createStartIntent(context: Context, type: ScannerType, userScannerParams: Boolean, changedFilters: Boolean) = Intent(context, ScannerInstrumentsActivity::class.java).apply {
            // Filters are rebuilt from saved settings; if there are no settings, the list stays
            // empty.
            val filters = ArrayList<ScannerFilter>()
            val settings = UserPersistentStorage.getSettings()
            if (settings != null) {
                // Saved filters are stored as JSON objects separated by U+FFFC
                for (string in settings.resolveKey(type.m_name)!!.split("\uFFFC")) {
                    if (string.isNotEmpty()) {
                        // JSONObject throws if a stored piece is not valid JSON.
                        filters.add(ScannerFilter(JSONObject(string)))
                    }
                }
            }
            putExtra(TYPE_KEY, type.ordinal)
            putExtra(CAN_OPEN_FILTERS_KEY, changedFilters)
            putExtra(ARGUMENTS_KEY, ScannerInstrumentsFragment.createArguments(type, filters, userScannerParams))
            // With CLEAR_TOP and SINGLE_TOP, an existing instance on the back stack receives the
            // intent through onNewIntentGuarded instead of a new activity being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        @JvmStatic
        fun getResult(data: Intent): ContractDetailsData? {
            // Returns null when the intent carries no RESULT_KEY extra.
            return data.getParcelableExtra(RESULT_KEY)
        }

        private fun createResultIntent(contractSelected: ContractDetailsData) = Intent().apply {
            putExtra(RESULT_KEY, contractSelected)
        }
    }
}
