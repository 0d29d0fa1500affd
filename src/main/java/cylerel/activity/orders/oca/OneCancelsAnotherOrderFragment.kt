/*
 * Edits a one-cancels-another order group: child orders from the subscription's view state are
 * shown in a RecyclerView, and the Done button is enabled only while the state is modified. Adding
 * or editing a child builds an order Intent inside a ValueConsumer and hands it to
 * RoRwSwitchLogic. Discarding a child and leaving with unsaved changes both go through
 * suppressible dialogs. When a dialog is shown, its answer returns through fragment result
 * listeners registered in onViewCreatedGuarded; when it is suppressed, the action runs at once.
 * Company logos are requested once per conidExch, and the logo listener is attached only between
 * resume and pause.
 */
package cylerel.activity.orders.oca

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import oca.OcaFragmentCallbacks
import control.Control
import control.Record
import fc.SuppressibleDialogConfig
import cylerel.activity.base.BaseFragment
import cylerel.activity.portfolio.BaseTradeLaunchpadFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.RoRwSwitchLogic
import cylerel.shared.activity.orders.OrderDataParcelable
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.SelectContractIntents
import cylerel.shared.util.ValueConsumer
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.orders.oca.OcaSubscription
import app.orders.oca.OneCancelsAnotherViewState as OcaViewState
import orders.OcaGroupManager
import orders.OrderGroupMember
import remotefileloader.FileLoader
import app.broker.AppServices
import strings.ResourceStrings
import util.StringUtils
import utils.LogUtils
import utils.suppressible.SuppressibleDialogFragment

class OneCancelsAnotherOrderFragment : BaseFragment<OcaSubscription>(), OcaFragmentCallbacks, OcaChildOrderAdapter.OcaAdapterListener {
    /**
     * Keyed by conidExch(). Entries are never removed, so each contract's logo is requested at
     * most once per fragment instance.
     */
    private val logoRequested = hashMapOf<String, Boolean>()

    /**
     * Any finished logo refreshes the whole list, whichever contract it belongs to.
     */
    private val companyLogoCallback = FileLoader.CompanyLogoCallback { _, _ ->
        adapter?.notifyDataSetChanged()
    }

    /**
     * Null until the view is created and again after onDestroyGuarded, so every use goes through a
     * safe call.
     */
    private var adapter: OcaChildOrderAdapter? = null
    private var btnDone: View? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OcaSubscription {
        return OcaSubscription(key)
    }

    override fun openFyiDialog(fyiId: Int, fyiCode: Int) {
        FyiBottomSheet.show(childFragmentManager, fyiId, fyiCode)
    }

    override fun onGroupTypeUpdated() {
        getOrCreateSubscription().updateModified()
    }

    override fun openOcaChildOrderScreen(searchType: Char) {
        // The Intent is built only when RoRwSwitchLogic invokes the consumer with a Context. It
        // carries the parent order's key as the group id and the parent's exchange as the search
        // context.
        val consumer = ValueConsumer { context: Context ->
            val intent = SelectContractIntents.createOrderEditIntent(context, searchType, null, false)
            intent.putExtra("cylerel.selectcontract.title", ResourceStrings.getString(R.string.SEARCH_TITLE_OCA))
            val firstOrder = OcaGroupManager.getInstance().parentOrder
            val record = Control.getInstance().buildRecordForRequest(firstOrder?.contract?.conidExchange)

            // Prefers the record's listingExchange and falls back to conidExch() when that is
            // null.
            intent.putExtra("cylerel.activity.conidExchange", record.listingExchange ?: record.conidExch())
            intent.putExtra(
                "cylerel.form.selectcontract.companySearchSecTypes",
                arguments?.getStringArray("cylerel.form.selectcontract.companySearchSecTypes")
            )
            intent.putExtra("cylerel.act.order.oca_group_id", firstOrder?.key)

            context.startActivity(intent)
        }
        activity?.let {
            RoRwSwitchLogic.launchForActivity(it, consumer)
        }
    }

    override fun updateFromRecord(record: Record) {
        // Only the adapter notification is posted to the UI thread; the logo bookkeeping below
        // runs on the calling thread.
        runOnUiThread {
            adapter?.notifyConidChanged(record.conidExch())
        }
        // A missing map entry counts as false. Records with an empty symbol never trigger a logo
        // load.
        if (StringUtils.isNotEmpty(record.symbol) && !LogUtils.boolOrDefault(logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.getInstance().loadLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)

            logoRequested[record.conidExch()] = true
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Creates the subscription before the view exists, so view-state collection and the click
        // handlers find it ready.
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.oca_order_fragment, container, false)
    }

    override fun onDestroyGuarded() {
        adapter = null
        super.onDestroyGuarded()
    }

    override fun discardOcaChildOrder(childOrder: OrderGroupMember) {
        // showIfNeeded returns a Boolean. takeIf { !it } runs the cancel immediately only when
        // false is returned, i.e. the dialog was not shown. Otherwise the cancel waits for the
        // DISCARD result listener, which reads the key from the "EXTRA" bundle passed here.
        SuppressibleDialogFragment.showIfNeeded(
            childFragmentManager,
            SuppressibleDialogConfig(
                "214",
                ResourceStrings.getString(R.string.DISCARD_OCA_ORDER),
                ResourceStrings.getString(R.string.DISCARDED_ORDERS_WILL_BE_LOST),
                ResourceStrings.getString(R.string.DISCARD),
                ResourceStrings.getString(R.string.CANCEL),
                iconColor = BaseUIUtil.resolveColorAttr(context, R.attr.bg_red)
            ),
            DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG,
            bundleOf("EXTRA" to childOrder.key)
        ).takeIf { !it }?.run {
            getOrCreateSubscription().cancelOrder(childOrder.key)
        }
    }

    override fun editOcaChildOrder(childOrder: OrderGroupMember) {
        val consumer = ValueConsumer { context: Context ->
            val intent = Intent(context, AppServices.getRouter().orderActivityClass())
            val firstOrder = OcaGroupManager.getInstance().parentOrder

            intent.putExtra("cylerel.act.order.oca_group_id", firstOrder?.key)
            intent.putExtra("cylerel.act.order.oca_child_order_id", childOrder.key)

            intent.putExtra("cylerel.contractdetails.data", childOrder.contract)
            intent.putExtra("cylerel.act.contractdetails.orderSide", childOrder.order?.tradeSide)
            // The cast requires orderData to be an OrderDataParcelable; any other type throws
            // ClassCastException here.
            intent.putExtra("cylerel.act.order.orderData", childOrder.orderData as OrderDataParcelable)

            context.startActivity(intent)
        }
        activity?.let {
            RoRwSwitchLogic.launchForActivity(it, consumer)
        }
    }

    /**
     * Called for each state emitted while the view is STARTED. The Done button mirrors isModified.
     */
    private fun render(state: OcaViewState) {
        adapter?.updateOrders(state.orders)
        btnDone?.isEnabled = state.isModified
    }

    override fun onPauseGuarded() {
        // Paired with the addListener in onResumeGuarded, so logo callbacks never redraw a paused
        // fragment.
        CompanyLogoLoader.getInstance().removeListener(companyLogoCallback)
        super.onPauseGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.getInstance().addListener(companyLogoCallback)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        adapter = OcaChildOrderAdapter(this)
        view.findViewById<RecyclerView>(R.id.recycler)?.adapter = adapter
        btnDone = view.findViewById<View>(R.id.btnDone)?.apply {
            setOnClickListener {
                // Persists the group through OcaGroupManager before finishing, so the saved state
                // is in place when the activity closes.
                OcaGroupManager.getInstance().saveState()
                requireActivity().finish()
            }
        }
        with(childFragmentManager) {
            // Result code 1 means the user confirmed. The key is read from the nested "EXTRA"
            // bundle set up in discardOcaChildOrder.
            setFragmentResultListener(DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG, this@OneCancelsAnotherOrderFragment) { _, bundle ->
                if(bundle.getInt("SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                    bundle.getBundle("EXTRA")
                        ?.getString("EXTRA")
                        ?.let {
                            getOrCreateSubscription().cancelOrder(it)
                        }
                }
            }
            setFragmentResultListener(OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG, this@OneCancelsAnotherOrderFragment) { _, bundle ->
                if(bundle.getInt("SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                    // Disables the callback first, so the re-dispatched back press skips this
                    // handler instead of showing the dialog again.
                    onBackPressedCallBack.isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. collectLatest drops a render
            // still in progress when a newer state arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().viewState().collectLatest {
                    render(it)
                }
            }
        }

        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            onBackPressedCallBack
        )
    }

    /**
     * Intercepts back presses. With unsaved changes it asks first; otherwise it disables itself
     * and re-dispatches so the default back handling runs. Nothing in this class re-enables it.
     */
    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Without a context the press is consumed and nothing happens.
            val context = context ?: return
            if (getOrCreateSubscription().isModified()) {
                SuppressibleDialogFragment.showIfNeeded(
                    childFragmentManager,
                    SuppressibleDialogConfig(
                        "210",
                        ResourceStrings.getString(R.string.ARE_YOU_SURE),
                        ResourceStrings.getString(R.string.OCA_CHANGES_WILL_BE_LOST),
                        ResourceStrings.getString(R.string.GO_BACK),
                        iconColor = BaseUIUtil.resolveColorAttr(context, R.attr.bg_red)
                    ),
                    OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                ).takeUnless {
                    it
                }?.run {
                    // Here the dialog was suppressed (showIfNeeded returned false), so leaving
                    // proceeds without asking. isEnabled refers to the callback itself, not the
                    // Boolean receiver of run.
                    isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            } else {
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    companion object {
        /**
         * Each tag doubles as the fragment-result request key, so the listeners in
         * onViewCreatedGuarded match the dialogs by these strings.
         */
        const val DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG = "DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG"
        const val OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
    }
}
