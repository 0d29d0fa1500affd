/*
 * Shows an order preview in a bottom sheet and lets the user submit the order from it. onCreate
 * builds an OrderTicketSubscription from the fragment arguments and copies those arguments into
 * it. onViewCreated binds the views and calls onOrderPreview, which redraws on the UI thread
 * whenever preview data arrives: a loading screen, an error screen, or the preview with balances,
 * notes and impact flags. The submit button sends the order through Control, and onOrderDone then
 * dismisses the sheet and opens a follow-up screen or finishes the host activity. Swap-order mode
 * changes the button label and detail binding, hides balances and shows disclosure links.
 */
package cylerel.shared.orders.preview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.Control
import control.ControlFlags
import control.OrderSide
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.base.AsyncActivityHost
import cylerel.activity.base.FragmentLifecycleLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.orders.ImpactFlagsRowHolder
import cylerel.shared.activity.orders.OrderDataParcelable
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.app.CounterMgr
import cylerel.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import cylerel.shared.orders.swap.SwapOrderLinksView
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.ui.component.LinkTextView
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.TrackingUtil
import orders.OrderKey
import orders.OrderRulesResponse
import pb.OrderPreviewMessages
import resources.DimenResIds
import resources.LayoutIds
import res.StringIds
import resources.ViewIds
import strings.ResourceStrings
import app.broker.AppServices
import messages.InvalidDataException
import orders.ticket.OrderTicketSubscription
import cylerel.shared.activity.orders.OrderFieldBase
import util.StringUtils
import utils.LogUtils

/**
 * The fragment is its own ActivityFeatures host, so the subscription reaches views, dialogs and
 * the activity through it rather than through an activity.
 */
class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityFeatures {
    private lateinit var m_content: View
    /**
     * Built lazily by subscriptionKey() and cleared in onDestroy together with the subscription.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    /**
     * Created lazily by getSubscription() and set to null in onDestroy. onOrderPreview checks this
     * field directly, so previews arriving after destruction are skipped rather than recreating a
     * subscription.
     */
    private var m_subscription: OrderTicketSubscription? = null
    /**
     * Receives the fragment's lifecycle callbacks forwarded below; its onResultOk always returns
     * true.
     */
    private val m_logic = object : FragmentLifecycleLogic(this) {
        override fun onResultOk(): Boolean {
            return true
        }
    }

    private lateinit var m_orderPreviewScreen: View
    private lateinit var m_orderDetail: OrderPreviewDetailView
    private lateinit var m_orderClarification: TextView
    private lateinit var m_previewErrorScreen: View
    private lateinit var m_previewErrorMessage: TextView
    private lateinit var m_loadingScreen: View

    private lateinit var m_closeButton: Button
    /**
     * Read from arguments in onCreate; it picks the submit button label and configures the swap
     * disclosure links.
     */
    private var m_isMFundExchange = false
    /**
     * Read from arguments in onCreate. When true, balances are hidden, the detail view binds a
     * swap preview, and finishing an order shows a bottom sheet instead of starting an activity.
     */
    private var m_openedFromSwapOrder = false
    private lateinit var m_submitOrder: Button
    private lateinit var m_swapBalancesSection: View
    private lateinit var m_orderBalancesSection: View
    private lateinit var m_balancesDivider: View
    private lateinit var m_currentCash: TextView
    private lateinit var m_currentCashMargin: TextView
    private lateinit var m_postTradeCash: TextView
    private lateinit var m_postTradeCashMargin: TextView
    private lateinit var m_currentEquityWithLoan: TextView
    private lateinit var m_postTradeEquityWithLoan: TextView
    private lateinit var m_currentInitialMargin: TextView
    private lateinit var m_postTradeInitialMargin: TextView
    private lateinit var m_currentMaintenance: TextView
    private lateinit var m_postTradeMaintenance: TextView
    private lateinit var m_impactSection: ImpactFlagsRowHolder
    private lateinit var m_contractClarificationText: TextView
    /**
     * Nullable because findViewById in onViewCreated may not find this view, and every later use
     * goes through a safe call.
     */
    private var m_crossCurrencyDislosure: LinkTextView? = null
    private lateinit var m_nonTaxableContainer: View
    /**
     * Looked up only when the disclosure view exists; used by onOrderPreview to scroll to it.
     */
    private var m_scrollView: NestedScrollView? = null

    private fun hideBalances() {
        m_balancesDivider.visibility = View.GONE
        m_orderBalancesSection.visibility = View.GONE
        m_swapBalancesSection.visibility = View.GONE
    }

    /**
     * The tooltip text is formatted with the subscription's exchange.
     */
    private fun showNonTaxableTooltip() {
        BaseUIUtil.setTooltip(m_nonTaxableContainer, ResourceStrings.getString(StringIds.Sg, getSubscription().exchange))
    }

    /**
     * Submit handler. The subscription prepares the order and supplies a processor that receives
     * the fill response, and an InvalidDataException from buildOrder is shown through that same
     * processor. When logged out nothing is sent, and the submitting flag is reset so the ticket
     * does not stay marked as submitting.
     */
    private fun transmitOrder() {
        if (Control.getInstance().isLoggedIn) {
            getSubscription().prepareOrder()
            val orderSubmitProcessor = getSubscription().createOrderSubmitProcessor()
            try {
                Control.getInstance().requestOrderFill(getSubscription().buildOrder(), orderSubmitProcessor);
            } catch (e: InvalidDataException) {
                orderSubmitProcessor.showError(e.message)
            }
        } else {
            getSubscription().submitting.set(false)
        }
    }

    /**
     * Without preview data, balances are hidden. In swap mode the three balance views are always
     * hidden. Otherwise the three arrays must all be non-empty or an error is logged and the
     * section hidden; each needs at least three entries. Index 0 fills the current column and
     * index 2 the post-trade column, so ["10,000", "x", "9,500"] shows 10,000 now and 9,500 after
     * the trade.
     */
    private fun updateCashData() {
        getSubscription().orderPreviewData?.apply {
            if (m_openedFromSwapOrder) {
                m_orderBalancesSection.visibility = View.GONE
                m_swapBalancesSection.visibility = View.GONE
                m_balancesDivider.visibility = View.GONE
            } else {
                val equityWithLoan = equityWithLoan
                val initMargin = initialMargin
                val maintenance = maintenance
                if (!LogUtils.isNotEmpty(equityWithLoan) || !LogUtils.isNotEmpty(initMargin) || !LogUtils.isNotEmpty(maintenance)) {
                    LogUtils.logError("Order preview arrived without Balances data.")
                    hideBalances()
                } else {
                    // This method never shows the swap section; only the order balances section
                    // can become visible here.
                    m_swapBalancesSection.visibility = View.GONE
                    m_orderBalancesSection.visibility = View.VISIBLE
                    m_currentEquityWithLoan.text = equityWithLoan!![0]
                    m_currentInitialMargin.text = initMargin[0]
                    m_currentMaintenance.text = maintenance!![0]
                    m_postTradeEquityWithLoan.text = equityWithLoan[2]
                    m_postTradeInitialMargin.text = initMargin[2]
                    m_postTradeMaintenance.text = maintenance[2]
                }
            }
        } ?: run {
            hideBalances()
        }
    }


    /**
     * Visibility and text both depend on the same emptiness check, so an empty clarification
     * leaves the view hidden with its old text.
     */
    private fun updateClarificationText() {
        val orderData = getSubscription().orderPreviewData
        val clarification = orderData?.orderClarification
        BaseUIUtil.setVisible(m_contractClarificationText, StringUtils.isNotEmpty(clarification))
        if (StringUtils.isNotEmpty(clarification)) {
            m_contractClarificationText.setText(BaseUIUtil.toSpannable(clarification), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * A cross-currency preview drops the impact section's top padding to zero; otherwise the
     * standard dimension is applied. Left, right and bottom padding are kept as they were.
     */
    private fun updateCrossCurrencyDisclosureMarginsIfNeeded() {
        val orderData = getSubscription().orderPreviewData
        orderData?.apply {
            val isCrossCurrency = OrderPreviewMessages.OrderPreviewData.isCrossCurrency(this)
            val impactSection = m_content.findViewById<View>(ViewIds.K7)
            impactSection?.let {
                it.setPadding(
                    it.paddingLeft,
                    if (isCrossCurrency) 0 else ResourceStrings.getDimensionPixelSize(DimenResIds.L),
                    it.paddingRight,
                    it.paddingBottom
                )
            }
        }
    }

    /**
     * Errors are appended after the info messages and everything is joined one entry per line;
     * when both are empty a fallback string is used. This runs for valid previews too, but the
     * text is seen only when updateScreensVisibility shows the error screen.
     */
    private fun updateFailState() {
        val orderData = getSubscription().orderPreviewData
        orderData?.apply {
            val infoMessages = messages
            val errors = errors
            if (LogUtils.isNotEmpty(errors)) {
                infoMessages.addAll(errors)
            }
            val messageText = if (LogUtils.isNotEmpty(infoMessages)) {
                infoMessages.joinToString("\n")
            } else {
                ResourceStrings.getString(StringIds.gp)
            }
            m_previewErrorMessage.text = BaseUIUtil.toDisplayText(messageText)
        }
    }

    /**
     * Missing preview data counts as not non-taxable, so the container is hidden; the click
     * listener is attached only when the flag is true.
     */
    private fun updateNonTaxableContainer() {
        val orderData = getSubscription().orderPreviewData
        val isNonTaxable = orderData?.isNonTaxable ?: false
        if (isNonTaxable) {
            m_nonTaxableContainer.setOnClickListener { showNonTaxableTooltip() }
        }
        BaseUIUtil.setVisible(m_nonTaxableContainer, isNonTaxable)
    }

    /**
     * Swap mode sets the label from the fund-exchange flag and binds a swap preview without the
     * order note. Otherwise the side code from marginInfo picks a buy or a non-buy label, and any
     * HTML order note is rendered as Spanned text.
     */
    private fun updatePreviewDetails() {
        if (m_openedFromSwapOrder) {
            m_submitOrder.setText(if (m_isMFundExchange) StringIds.Fc else StringIds.Gc)
            m_orderDetail.bindSwapPreview(getSubscription())
            m_orderClarification.visibility = View.GONE
        } else {
            val orderSide = OrderSide.fromCode(getSubscription().marginInfo?.side?.code?.toString())
            m_submitOrder.setText(if (orderSide.isBuy()) StringIds.dn else StringIds.hn)
            m_orderDetail.bindOrderPreview(getSubscription())
            val clarificationHtml = getSubscription().orderPreviewData?.orderNote?.html
            if (clarificationHtml != null) {
                m_orderClarification.visibility = View.VISIBLE
                val spannedMessage = Html.fromHtml(clarificationHtml)
                m_orderClarification.text = spannedMessage
            } else {
                m_orderClarification.visibility = View.GONE
            }
        }
    }

    /**
     * Three states: no data shows only the loading screen; valid data shows the preview and submit
     * button and fully expands the sheet; invalid data shows the error screen with no submit
     * button.
     */
    private fun updateScreensVisibility() {
        val orderData = getSubscription().orderPreviewData
        if (orderData == null) {
            m_loadingScreen.visibility = View.VISIBLE
            m_previewErrorScreen.visibility = View.GONE
            m_orderPreviewScreen.visibility = View.GONE
            m_submitOrder.visibility = View.GONE
        } else {
            m_loadingScreen.visibility = View.GONE
            if (orderData.isValid) {
                m_previewErrorScreen.visibility = View.GONE
                m_orderPreviewScreen.visibility = View.VISIBLE
                m_submitOrder.visibility = View.VISIBLE
                val dialog = dialog
                if (dialog is BottomSheetDialog) {
                    val behaviour: BottomSheetBehavior<FrameLayout> = dialog.behavior
                    behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                }
            } else {
                m_previewErrorScreen.visibility = View.VISIBLE
                m_orderPreviewScreen.visibility = View.GONE
                m_submitOrder.visibility = View.GONE
            }
        }
    }

    /**
     * Lazily builds the subscription from the conidExchange and order side arguments;
     * requireArguments throws if the fragment has none. onCreate calls this first, so every later
     * setter targets the same instance.
     */
    override fun getSubscription(): OrderTicketSubscription {
        if (m_subscription == null) {
            val conidEx = requireArguments().getString("cylerel.activity.conidExchange")
            val orderSide = requireArguments().getChar("cylerel.act.contractdetails.orderSide")
            m_subscription = OrderTicketSubscription(subscriptionKey(), Control.getInstance().buildRecordByCode(conidEx), orderSide)
        }
        return m_subscription!!
    }

    /**
     * The only supported way to display the sheet; it always uses FRAGMENT_TAG.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, FRAGMENT_TAG)
    }

    /**
     * Both framework show overloads throw, so every caller goes through show(manager) with the
     * fixed tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * Ids are matched against the companion constants and the dialogs come from the subscription;
     * any other id yields null.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, inflater: Activity): Dialog? {
        val dialog = when (id) {
            WARNING_DIALOG -> {
                warningDialog()
            }

            CONFIRM_DIALOG -> {
                confirmationDialog()
            }

            else -> {
                null
            }
        }
        return dialog
    }

    /**
     * Lets the subscription find views inside this fragment's content; usable only once
     * onCreateViewGuarded has set m_content.
     */
    override fun findViewById(viewId: Int): View? = m_content.findViewById(viewId)

    override fun getFragment(): Fragment = this

    override fun getActivityIfSafe(): FragmentActivity? = m_logic.activityIfSafe

    fun confirmationDialog(): Dialog? = getSubscription().getMessageDialog()

    /**
     * Returns the field rather than calling getSubscription, so lookups after onDestroy get null
     * instead of a new subscription.
     */
    override fun locateSubscription(): BaseSubscription? = m_subscription

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.onAttach()
    }

    /**
     * The subscription is created before the arguments are read, and the setters copy the bundle
     * into it. The non-null reads require conidExchange, orderData and orderRules to be present;
     * newSwapOrderPreviewInstance supplies all three.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // creates subscription
        getSubscription()
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean("cylerel.activity.impact.preview.opened_from_swap_order", false)
            m_isMFundExchange = it.getBoolean("cylerel.mfund.exchange.disclosure.isexchange", false)
            getSubscription().setSymbol(it.getString("cylerel.activity.conidExchange")!!)
            getSubscription().setExchange(it.getString("cylerel.activity.symbol"))
            getSubscription().setSide(it.getChar("cylerel.act.contractdetails.orderSide"))
            getSubscription().setSwapTarget(it.getString("cylerel.activity.impact.preview.target_conidex"))
            getSubscription().setOutsideRth(it.getBoolean("cylerel.act.contractdetails.orderClose"))
            getSubscription().setOrderData(it.getParcelable<OrderDataParcelable>("cylerel.act.order.orderData")!!)

            // API 33 and above use the typed getParcelable overload; older versions use the
            // untyped one.
            val orderKey: OrderKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("cylerel.act.order.orderRules", OrderKey::class.java)!!
            } else {
                it.getParcelable<OrderKey>("cylerel.act.order.orderRules")!!
            }
            // The stored OrderKey is wrapped back into an OrderRulesResponse before it is handed
            // to the subscription.
            getSubscription().setOrderRules(OrderRulesResponse.T(orderKey))

            getSubscription().setMarginInfo(it.getParcelable<OrderFieldBase>("cylerel.activity.impact.preview.order_preview_header_params"))
            getSubscription().setOrderReference(it.getString("cylerel.act.contractdetails.orderOrigin"))
        }
    }

    /**
     * The non-margin info stub is inflated only when that argument is true; otherwise it stays
     * uninflated.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(LayoutIds.V1, container, false)
        val isNonMarginAccount = arguments?.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated") ?: false
        if (isNonMarginAccount) {
            val nonMarginInfo: ViewStub = m_content.findViewById(ViewIds.Yg)
            nonMarginInfo.setLayoutResource(LayoutIds.G0)
            nonMarginInfo.inflate()
        }
        return m_content
    }

    /**
     * After this, getSubscription would build a fresh subscription with a fresh key.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onDestroyView()
    }

    /**
     * Dismisses first, then adds orderId, side and conidExchange to the existing argument bundle,
     * which becomes the payload for the next screen. In swap mode a bottom sheet opens on the
     * parent manager only if the post-order status screen is enabled. Otherwise the router's
     * activity is started and the host finishes, or the submit counter is incremented and the host
     * finishes.
     */
    fun onOrderDone(conidExchange: String, orderId: Long, orderSide: Char) {
        dismiss()
        val bundle = requireArguments()
        bundle.putLong("cylerel.act.order.orderId", orderId)
        bundle.putChar("cylerel.act.contractdetails.orderSide", orderSide)
        bundle.putString("cylerel.activity.conidExchange", conidExchange)
        if (m_openedFromSwapOrder) {
            if (PersistentConfig.instance.isPostOrderStatusScreen) {
                AppServices.getBottomSheetFactory().create(bundle).show(parentFragmentManager, "")
            }
        } else {
            if (PersistentConfig.instance.isPostOrderStatusScreen) {
                val intent = Intent(context, AppServices.getRouter().activityClass)
                intent.putExtras(bundle)
                requireContext().startActivity(intent)
                activity?.finish()
            } else {
                CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
                activity?.finish()
            }
        }
    }

    /**
     * Work is posted to the UI thread. The subscription refreshes, then each section is rebound,
     * and screen visibility is set last from the same data. The preview screen's visibility is
     * captured beforehand, so scrolling happens only when this call has just made the preview
     * visible.
     */
    fun onOrderPreview() {
        BaseTwsPlatform.postToUi {
            m_subscription?.apply {
                refresh()

                val oldVisibility = m_orderPreviewScreen.visibility

                updateCashData()
                updatePreviewDetails()
                updateClarificationText()
                updateNonTaxableContainer()
                m_impactSection.bind(m_subscription?.orderPreviewData)
                updateFailState()
                updateScreensVisibility()

                updateCrossCurrencyDisclosureMarginsIfNeeded()
                m_crossCurrencyDislosure?.apply {
                    if (oldVisibility != m_orderPreviewScreen.visibility) {
                        if (m_orderPreviewScreen.visibility == View.VISIBLE)  {
                            // Takes the disclosure's window position when the preview first
                            // appears; after a 200 ms delay the scroll view moves to that offset.
                            val loc = IntArray(2)
                            getLocationInWindow(loc)
                            BaseTwsPlatform.postToUiDelayed({
                                m_scrollView?.scrollTo(loc[0], loc[1])
                            }, 200)
                        }
                    }
                }
            } ?: LogUtils.logInfo("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
        }
    }

    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    /**
     * Dialogs need no preparation here, so this returns false.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?): Boolean = false

    override fun onResultCancel() {
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    /**
     * Swap mode expands the dialog at once. Every lateinit view below must be bound before
     * onOrderPreview runs at the end, because its posted task reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (m_openedFromSwapOrder) {
            BaseUIUtil.expandDialog(dialog)
        }
        m_crossCurrencyDislosure = view.findViewById(ViewIds.H8)
        m_crossCurrencyDislosure?.apply {
            setText(BaseUIUtil.toSpannable(ResourceStrings.getString(StringIds.jc)), TextView.BufferType.SPANNABLE)
            // Link clicks in the disclosure are reported to tracking.
            linkClickCallback({
                                  TrackingUtil.track("disclosure_auto_curr_conv", StringIds.J5)
                              }, true)
            // Searched in m_content; stays null when the disclosure view is absent.
            m_scrollView = m_content.findViewById<NestedScrollView>(ViewIds.cf)
        }
        m_loadingScreen = view.findViewById(ViewIds.Dd)
        m_impactSection = ImpactFlagsRowHolder(view, view.findViewById(ViewIds.Li))
        m_contractClarificationText = view.findViewById(ViewIds.Mf)
        m_nonTaxableContainer = view.findViewById(ViewIds.Ue)

        m_submitOrder = view.findViewById(ViewIds.gk)
        m_submitOrder.setOnClickListener { transmitOrder() }

        // Swap links are shown only in swap mode; their callback opens the legal disclosures sheet
        // with the fund-exchange flag.
        if (m_openedFromSwapOrder) {
            view.findViewById<SwapOrderLinksView>(ViewIds.nk).apply {
                setup(m_isMFundExchange, ControlFlags.isSwapAllowed(), false) {
                    SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, m_isMFundExchange)
                }
                visibility = View.VISIBLE
            }
        }

        m_balancesDivider = view.findViewById(ViewIds.f4)
        m_swapBalancesSection = view.findViewById(ViewIds.lk)
        // Each balance field is looked up inside its own section view, not in the whole content.
        m_currentCash = m_swapBalancesSection.findViewById(ViewIds.N7)
        m_currentCashMargin = m_swapBalancesSection.findViewById(ViewIds.O7)
        m_postTradeCash = m_swapBalancesSection.findViewById(ViewIds.Mg)
        m_postTradeCashMargin = m_swapBalancesSection.findViewById(ViewIds.Ng)
        m_orderBalancesSection = view.findViewById(ViewIds.wf)
        m_currentEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.P7)
        m_currentInitialMargin = m_orderBalancesSection.findViewById(ViewIds.Q7)
        m_currentMaintenance = m_orderBalancesSection.findViewById(ViewIds.R7)
        m_postTradeEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.Og)
        m_postTradeInitialMargin = m_orderBalancesSection.findViewById(ViewIds.Pg)
        m_postTradeMaintenance = m_orderBalancesSection.findViewById(ViewIds.Qg)

        // Order preview items
        m_orderPreviewScreen = view.findViewById(ViewIds.Nf)
        m_orderDetail = view.findViewById(ViewIds.Af)
        m_orderClarification = view.findViewById(ViewIds.xf)

        m_previewErrorScreen = view.findViewById(ViewIds.ah)
        m_previewErrorMessage = m_previewErrorScreen.findViewById(ViewIds.Zg)
        // Makes links in the error text clickable.
        m_previewErrorMessage.movementMethod = LinkMovementMethod.getInstance()

        // The close button belongs to the error screen and simply dismisses the sheet.
        m_closeButton = m_previewErrorScreen.findViewById(ViewIds.P6)
        m_closeButton.setOnClickListener { this.dismiss() }

        BaseUIUtil.applyTextStyle(m_content.findViewById<TextView>(ViewIds.gn))

        onOrderPreview()
    }

    /**
     * Delegates to the lifecycle helper; its Boolean result is passed through unchanged.
     */
    fun runOnUiThread(task: Runnable): Boolean {
        return m_logic.runOnUiThread(task)
    }

    /**
     * The key is tag, conidExchange and target conidex joined by colons, with an empty target when
     * absent, e.g. "OrderPreviewBottomSheetDialogFragment:A@B:" for a plain order. With an
     * activity attached, that activity must be an AsyncActivityHost, which adds its own key;
     * without one only the base string is used.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            val subsKeyBase = FRAGMENT_TAG + ':' + requireArguments().getString("cylerel.activity.conidExchange") + ":" +
                    requireArguments().getString("cylerel.activity.impact.preview.target_conidex", "")
            m_subscriptionKey = if (activity != null) {
                BaseSubscription.SubscriptionKey(subsKeyBase, (activity as AsyncActivityHost).createSubscriptionKey())
            } else {
                BaseSubscription.SubscriptionKey(subsKeyBase)
            }
        }
        return m_subscriptionKey!!
    }

    fun warningDialog(): Dialog? = getSubscription().warningDialog

    companion object {
        /**
         * Ids matched in onCreateDialog.
         */
        private const val CONFIRM_DIALOG = 13
        private const val WARNING_DIALOG = 16
        private const val FRAGMENT_TAG = "OrderPreviewBottomSheetDialogFragment"

        @JvmStatic
        fun newOrderPreviewInstance(bundle: Bundle): OrderPreviewBottomSheetDialogFragment {
            // The caller's bundle must hold every key onCreate and onCreateViewGuarded read.
            return OrderPreviewBottomSheetDialogFragment().apply { arguments = bundle }
        }

        @JvmStatic
        fun newSwapOrderPreviewInstance(conidEx: String, targetConidEx: String, symbol: String,
                                        orderData: OrderDataParcelable, orderRules: OrderRulesResponse,
                                        side: Char, isMFundEx: Boolean): OrderPreviewBottomSheetDialogFragment {
            // Fills every key onCreate reads except the margin info, and marks the sheet as opened
            // from a swap order. The order rules are stored as an OrderKey, and the origin is
            // fixed to "SwapPositions". The boolean under the orderClose key is false; it is read
            // into setOutsideRth.
            return OrderPreviewBottomSheetDialogFragment().apply {
                this.arguments = Bundle().apply {
                    putString("cylerel.activity.conidExchange", conidEx)
                    putString("cylerel.activity.impact.preview.target_conidex", targetConidEx)
                    putString("cylerel.activity.symbol", symbol)
                    putBoolean("cylerel.act.contractdetails.orderClose", false)
                    putBoolean("cylerel.activity.impact.preview.opened_from_swap_order", true)
                    putBoolean("cylerel.mfund.exchange.disclosure.isexchange", isMFundEx)
                    putParcelable("cylerel.act.order.orderData", orderData)
                    putParcelable("cylerel.act.order.orderRules", OrderKey(orderRules.D(), orderRules.s0()))
                    putChar("cylerel.act.contractdetails.orderSide", side)
                    putString("cylerel.act.contractdetails.orderOrigin", "SwapPositions")
                }
            }
        }
    }
}
