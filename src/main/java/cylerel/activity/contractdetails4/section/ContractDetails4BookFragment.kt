/*
 * Shows the order book for a contract inside the contract-details screen. The book view logic is
 * built when the view is created, using the fragment's subscription. The subscription registers
 * itself with the screen's subscription manager. It drives the view through the bind, unbind and
 * detach callbacks: it refreshes on bind, pauses on unbind, and resets the book on detach. On bind
 * it may also refresh once the trade account data is ready, unless the default account already
 * matches the order presets.
 */
package cylerel.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import book.BookBaseSubscription
import alrafen.AlraFenHost
import alrafen.AlraFenView
import cylerel.activity.base.ActivityFeatures
import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.app.TradeAccountManager
import org.json.JSONException
import util.StringUtils
import utils.BackPressResult

class ContractDetails4BookFragment :
    ContractDetails4BaseFragment<ContractDetails4BookFragment.BookSubscription?>(),
    AlraFenHost {
    /**
     * Null until onCreateViewGuarded runs. Calls made through it before that do nothing.
     */
    private var m_logic: AlraFenView? = null

    override fun recenterTable(targetRow: Int) {
        m_logic?.scrollToRow(targetRow)
    }

    protected override fun closeScreenWhenError(): Boolean {
        // Returns false so that errors leave this tab open instead of closing the screen.
        return false
    }

    override fun getIntent(): Intent? {
        return getActivity()?.getIntent()
    }


    override fun startActivityRWMode(intent: Intent) {
        // Launches through the read-only / read-write switch logic rather than starting the intent
        // directly.
        roRwSwitchLogic().launchIntent(intent)
    }

    @Throws(JSONException::class)
    protected override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The contract panel and watermark are hidden when the layout has them, since the
        // surrounding screen already shows the contract.
        val contractPanel = view.findViewById<View?>(R.id.contract_panel)
        if (contractPanel != null) {
            contractPanel.setVisibility(View.GONE)
        }
        val watermarkView = view.findViewById<View?>(R.id.watermark_sub_panel_id)
        if (watermarkView != null) {
            watermarkView.setVisibility(View.GONE)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.alrafen_levels_new, container, false)
        m_logic = AlraFenView(this, view, inflater, getOrCreateSubscription())
        return view
    }

    override fun openLiveOrders() {
    }

    protected override fun createSubscriptionImpl(
        key: SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): BookSubscription {
        val contractInfo = contractDetailsData.record()
        // The book subscribes by the contract's conid-exchange string taken from the record.
        val conidExch = contractInfo.conidExch()
        return BookSubscription(key, fragLogic, conidExch)
    }

    class BookSubscription(key: SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, conidExch: String) :
        BookBaseSubscription(key, conidExch) {
        init {
            val cdSubscManager = fragLogic.getSubscriptionManager()
            if (cdSubscManager != null) {
                cdSubscManager.registerSubscription(this, fragLogic.getCarouselIdx())
            } else {
                getLogger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        protected override fun loggerName(): String {
            return "ContractDetails4BookSubscription"
        }

        public override fun onFragmentDetached(f: ActivityFeatures?) {
            super.onFragmentDetached(f)
            // Runs after the superclass handling, so the book is cleared once the fragment has
            // gone.
            resetBook()
        }

        protected override fun getBookHost(): AlraFenHost? {
            // The cast is to a nullable type, so it yields null when there is no owner fragment.
            return ownerFragment as AlraFenHost?
        }

        override fun onFragmentUnbound(fragment: ActivityFeatures) {
            super.onFragmentUnbound(fragment)
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.pause()
            }
        }

        override fun onFragmentBound(fragment: ActivityFeatures) {
            super.onFragmentBound(fragment)
            val pendingResult = TradeAccountManager.getInstance()
            pendingResult.addPendingGetListener { tradeAccountManager: TradeAccountManager ->
                if (isAwaitingData()) {
                    val orderRules = getOrderRules()
                    val accountData =
                        tradeAccountManager.getDefaultAccountData(BackPressResult.fromOrderRules(orderRules))
                    // Refresh is skipped only when real account data exists and its account
                    // matches the presets' allocation. For example, if the current account is the
                    // same as the preset allocation, the listener returns early. An empty account,
                    // missing rules or presets, or a different account all lead to refresh().
                    if (accountData != TradeAccountManager.EMPTY_ACCOUNT) {
                        val currentAccount = accountData.getAccountValue()
                        val presets = if (orderRules != null) orderRules!!.getPresets() else null
                        val defaultAccount = if (presets != null) presets!!.getAllocation() else null
                        if (StringUtils.isSameAccount(currentAccount, defaultAccount)) {
                            return@addPendingGetListener
                        }
                    }
                    refresh()
                }
            }
            if (fragment is ContractDetails4BookFragment) {
                // The view is refreshed at once on every bind, separately from the
                // account-dependent refresh above.
                fragment.m_logic?.refresh()
            }
        }
    }
}
