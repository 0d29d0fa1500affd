/*
 * Hosts a contract search screen in which the editor's text drives a type-ahead result list,
 * switching between a recent-search suggestions container and that list. onCreateGuarded binds the
 * views, lets the base class set up, then builds the adapter and starts in RECENT_SEARCH mode. The
 * base class's results reach setTypeAheadLoading, typeAheadLoaded and typeAheadFailed, which
 * decide which of the list, the spinner and the no-results view are visible. Company logo updates
 * and watchlist broadcasts redraw the adapter only in type-ahead mode. Intent extras decide
 * whether tabs, the industry filter and a required derivative type apply.
 */
package cylerel.impact.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.contract.ContractListItem
import app.contract.SecType
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import conid.ConidKey
import contract.ContractMessage
import contract.ContractSelector
import contractdetails.ContractDetailsData
import control.Control
import cylerel.activity.selectcontract.BaseQueryContractActivity
import cylerel.activity.selectcontract.BaseQuoteListContainerFragment
import cylerel.activity.selectcontract.QueryContractSubscription
import cylerel.activity.selectcontract.QueryContractSubscription.ListViewMode
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment
import cylerel.impact.quotes.ImpactQuotesUtils
import cylerel.impact.search.scanner.ImpactQuoteListContainerFragment
import cylerel.shared.interfaces.IOptionsUserCapabilitiesHelper
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.selectcontract.RedirectTarget
import cylerel.shared.ui.table.ListItemDecoration
import cylerel.shared.util.BaseUIUtil
import cylerel.ui.AsciiEditText
import remotefileloader.FileLoader
import strings.ResourceStrings
import typeahead.TypeAheadAdapter

class ImpactQueryContractActivity : BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.IQueryContractActivity {

    lateinit var m_typeAheadRecyclerView: RecyclerView

    lateinit var m_typeAheadLoading: View

    lateinit var m_instrumentSuggestionsContainer: View

    lateinit var m_editor: AsciiEditText

    lateinit var m_typeAheadNoResults: View

    lateinit var m_typeAheadAdapter: typeahead.TypeAheadAdapter

    /**
     * Ignores both callback arguments and only redraws; keeping one instance lets onDestroy remove
     * the same listener that onCreateGuarded added.
     */
    private val m_companyLogoCallback = FileLoader.CompanyLogoCallback { _, _ ->
        onCompanyLogoUpdate()
    }

    override fun editor() = m_editor

    override fun typeAheadAdapter() = m_typeAheadAdapter

    /**
     * Recomputed from the intent on each read. Example: a swap search with no derivative extra and
     * no fund-family extra gives true, and that value is passed to the quote list fragment.
     */
    private val m_allowIndustryFilter: Boolean
        get() = !m_hasRequiredDerivative && (m_swapContractSearch || hasRedirect()) &&
            !intent.hasExtra("cylerel.form.selectcontract.fund_family_conidex")

    /**
     * Checks only that the extra exists, not its value.
     */
    private val m_hasRequiredDerivative: Boolean
        get() = intent.hasExtra("cylerel.selectcontract.required_derivative_sec_type")

    private val m_requiredDerivativeSecType: SecType
        get() = SecType.fromCode(intent.getStringExtra("cylerel.selectcontract.required_derivative_sec_type"))

    private val m_requiredDerivativeString: String?
        get() = intent.getStringExtra("cylerel.selectcontract.required_derivative_sec_type")

    private val m_swapContractSearch: Boolean
        get() = intent.getBooleanExtra("cylerel.form.selectcontract.swap_contract_search", false)

    override fun allowShowNavMenu() = false

    /**
     * Tabs appear when a derivative is required or when there is neither a swap search nor a
     * redirect. Example: a swap search without a derivative gives false.
     */
    override fun allowTabs() = m_hasRequiredDerivative || !(m_swapContractSearch || hasRedirect())

    override fun createSubscription() : QueryContractSubscription {
        val subscription = super.createSubscription()
        subscription.setClearTop(false)
        return subscription
    }

    override fun customTitleLayoutId() = R.layout.window_title_impact_search

    override fun executeSearch() {}

    /**
     * Delegates to the two-argument overload with null as the second argument.
     */
    override fun exitActivity(contractSelectedParcelable: ContractDetailsData) {
        exitActivity(contractSelectedParcelable, null)
    }

    override fun handleRedirect(target: RedirectTarget?): Boolean {
        return RedirectTarget.canHandle(target)
    }

    override fun instrumentSuggestionContainer(): ViewGroup {
        // The cast throws ClassCastException if the layout's view is not a ViewGroup.
        return m_instrumentSuggestionsContainer as ViewGroup
    }

    override fun loggerName(): String {
        return "ImpactQueryContractActivity"
    }

    override fun makeSnackbar(message: String?) {
        val view = contentView()
        // The !! throws NullPointerException when message is null.
        Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT).show()
    }

    fun onCompanyLogoUpdate() {
        // In recent-search mode the adapter is hidden, so a redraw would be wasted.
        if (listViewMode() == ListViewMode.TYPE_AHEAD_SEARCH) {
            typeAheadAdapter().notifyDataSetChanged()
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        val qcSubscription = subscription
        // On resume, a subscription with no search type gets its type group reset.
        if (qcSubscription.searchType == null) {
            qcSubscription.resetTypeGroup()
        }
    }

    override fun onDestroy() {
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback)
        super.onDestroy()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Views are bound before super.onCreateGuarded so those lateinit fields are set if base
        // setup reaches them. m_typeAheadAdapter is assigned only afterwards, so base setup must
        // not call typeAheadAdapter(), or it throws UninitializedPropertyAccessException.
        setContentView(R.layout.impact_search)
        // init search components
        m_typeAheadRecyclerView = this.findViewById(R.id.type_ahead_result_list)
        m_typeAheadLoading = this.findViewById(R.id.type_ahead_loading)!!
        m_instrumentSuggestionsContainer = this.findViewById(R.id.instrumentSuggestionsContainer)!!
        m_editor = this.findViewById(R.id.EditTextContractSelect)!!
        editor().setInvalidCharacterListener(object: AsciiEditText.InvalidCharacterListener {
            override fun onInvalidCharacter(c: Char) {
                Toast.makeText(
                    this@ImpactQueryContractActivity,
                    ResourceStrings.getString(R.string.INVALID_CHARACTER_WARNING),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        (this.findViewById<View>(R.id.search_symbols) as TextInputLayout).setEndIconOnClickListener {
            // The end icon clears the query and closes the keyboard.
            m_editor.setText("")
            BaseUIUtil.hideSoftKeyboard(this, m_editor.windowToken)
        }
        m_editor.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                BaseUIUtil.hideSoftKeyboard(this, m_editor.windowToken)
            }
        }
        m_typeAheadNoResults = this.findViewById(R.id.type_ahead_no_results)
        super.onCreateGuarded(savedInstanceState)
        // The adapter's callback marks the subscription for reload.
        m_typeAheadAdapter = TypeAheadAdapter(
            this
        ) {
            val qcSubscription = this.subscription
            qcSubscription.setReloadFlag(true)
        }
        m_typeAheadRecyclerView.setAdapter(m_typeAheadAdapter)
        m_typeAheadRecyclerView.addItemDecoration(ListItemDecoration(this))

        // setListViewModeUi acts only on a change of mode, so the first mode set here shows the
        // suggestions container.
        setListViewMode(ListViewMode.RECENT_SEARCH)
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback)
        editor().requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // The watchlist receiver is registered only between onStart and onStop, so no snackbars or
        // redraws arrive while the screen is stopped.
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(this))
    }

    override fun onStop() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(this))
        super.onStop()
    }

    override fun query(
        text: String,
        searchedType: ContractMessage.SearchBy?,
        pattern: String?,
        type: ContractMessage.SearchType?,
        type2: String?,
        extraFilter: String?
    ) {
        // For a swap search, type2 is always replaced by "*", whatever the caller passed.
        super.query(
            text,
            searchedType,
            pattern,
            type,
            if (m_swapContractSearch) "*" else type2,
            extraFilter
        )
    }

    override fun quickAddToWatchlist(contractList: List<ConidKey>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist) {
        ImpactQuotesUtils.addAllToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this))
    }

    override fun quoteListContainerFragment(bundle: Bundle?): BaseQuoteListContainerFragment? {
        val fragment = ImpactQuoteListContainerFragment()
        fragment.arguments = ImpactQuoteListContainerFragment.createArguments(bundle ?: Bundle(), m_allowIndustryFilter)
        return fragment
    }

    override fun redirect(intent: Intent, contractSelected: ContractDetailsData?, redirectTarget: RedirectTarget?) {
        // Targets that RedirectTarget cannot handle are silently ignored. When the quote service
        // requires a PIN, the subscription is refreshed instead of finishing. The cast throws if
        // the subscription does not implement IOptionsUserCapabilitiesHelper.
        if (handleRedirect(redirectTarget)) {
            if (Control.getInstance().pinRequired().getQuoteService()) {
                val qcSubscription = subscription as IOptionsUserCapabilitiesHelper
                qcSubscription.refresh()
            } else {
                finishExit(intent, redirectTarget, returnOnExit)
            }
        }
    }

    override fun requiredDerivativeSecType(): SecType {
        return m_requiredDerivativeSecType
    }

    override fun requiredDerivativeString(): String? {
        return m_requiredDerivativeString
    }

    override fun setListViewModeUi(mode: ListViewMode) {
        when (mode) {
            // Repeating the current mode changes nothing, because each branch first compares it
            // with listViewMode().
            ListViewMode.RECENT_SEARCH -> if (listViewMode() != mode) {
                setTypeAheadLoading(false)
                m_typeAheadRecyclerView.visibility = View.GONE
                m_typeAheadNoResults.visibility = View.GONE
                m_instrumentSuggestionsContainer.visibility = View.VISIBLE
            }
            ListViewMode.TYPE_AHEAD_SEARCH -> if (listViewMode() != mode) {
                // No-results is shown only when the adapter is empty and nothing is loading. An
                // empty adapter with the spinner visible still shows the list.
                if (m_typeAheadAdapter.isEmpty && m_typeAheadLoading.visibility == View.GONE) {
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.VISIBLE
                }  else {
                    m_typeAheadRecyclerView.visibility = View.VISIBLE
                    m_typeAheadNoResults.visibility = View.GONE
                }
                m_instrumentSuggestionsContainer.visibility = View.GONE
            }
            else -> logger().warning("Unsupported ListViewMode arrived. $mode")
        }
    }

    override fun setTypeAheadLoading(loading: Boolean) {
        // Starting a load forces the list visible and hides no-results. Ending it hides only the
        // spinner, and typeAheadLoaded or typeAheadFailed then set the final state.
        m_typeAheadLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }

    override fun showFeedbackButton() = false

    override fun supportsTheming() = true

    override fun supportsWideScreen() = true

    override fun toggleVisibilities(text: Editable?) {}

    fun typeAheadFailed() {
        // The views are changed inside runOnUiThread, whatever thread called this method. The
        // empty result is also announced for accessibility.
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            editor().announceForAccessibility(
                ResourceStrings.getString(R.string.IMPACT_NO_RESULTS_FOUND)
            )
        }
    }

    override fun typeAheadLoaded(result: ArrayList<ContractListItem>?) {
        if (result == null) {
            // A null result scrolls back to the top before the base class updates the adapter. The
            // !! needs a layout manager on the RecyclerView.
            m_typeAheadRecyclerView.layoutManager!!.scrollToPosition(0)
        }
        super.typeAheadLoaded(result)
        // Empty results leave visibility unchanged. Otherwise the count is announced, for example
        // 5 items gives the X_RESULTS_FOUND text formatted with 5.
        if (!m_typeAheadAdapter.isEmpty) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            editor().announceForAccessibility(
                ResourceStrings.getFormattedString(R.string.X_RESULTS_FOUND, typeAheadAdapter().itemCount)
            )
        }
    }

    /**
     * Initialized at construction, so it exists before onStart registers it, even though it is
     * declared last.
     */
    private val m_broadcastReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            // After the base handling, the type-ahead list is redrawn so its rows reflect the
            // watchlist change.
            override fun onWatchlistChanged(message: String) {
                super.onWatchlistChanged(message)
                if (listViewMode() == ListViewMode.TYPE_AHEAD_SEARCH) {
                    // Notify type ahead list about addition to watchlist
                    m_typeAheadAdapter.notifyDataSetChanged()
                }
            }

            // Each message text is shown as a short snackbar.
            override fun onMessage(text: String) {
                makeSnackbar(text)
            }
        }
}
