/*
 * Shows a bottom sheet where the user picks a contract to swap out of (the main leg, in the sell
 * view) and a contract to buy (the alt leg, in the buy view), then opens an order preview for the
 * swap. All state lives in a SwapSubscription, which is found through the subscription manager by
 * a key built from the host activity or else created new, and which is attached to the parent
 * subscription. Contracts picked in a search activity come back through onActivityResult, are
 * loaded into the subscription, and updateUi redraws the whole sheet; onDataModelChanged runs the
 * same redraw on the UI thread. The companion prevents a second copy from opening, and callers
 * must use show(manager) because the overloads that take a tag throw.
 */
package cylerel.shared.orders.swap

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionManager

import account.Account
import contractdetails.ContractDetailsData
import control.Control
import control.ControlFlags
import control.Record
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.base.AsyncActivityHost
import cylerel.activity.base.FragmentLifecycleLogic
import cylerel.shared.account.AccountSelectionListener
import cylerel.shared.account.ExpandableAllocationDisplayMode
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.orders.OrderDataParcelable
import cylerel.shared.activity.orders.OrderUtils
import cylerel.shared.app.TradeAccountManager
import cylerel.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.ui.component.EnhancedEditText
import cylerel.shared.ui.component.PrivacyDisplayMode
import cylerel.shared.ui.component.PrivacyModeTextView
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.RequestCodes

import mktdata.FundExchangeType

import orders.OrderTypeToken
import orders.TimeInForce

import resources.LayoutIds
import res.StringIds
import resources.ViewIds

import app.broker.AppServices

import strings.ResourceStrings

import util.StringUtils

import utils.ActivityTitleHelper
import utils.BackPressResult
import utils.LogUtils
import cylerel.activity.selectcontract.ResultCallback

import app.contract.SecType

class SwapBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityFeatures {

    companion object {

        private const val SUPPORTS_PRIVACY_MODE = false
        /**
         * Sent to contract search as the mirror_data extra and compared again when the result
         * arrives, so the result is routed to the swapped (main) leg; TARGET_INTENT_KEY does the
         * same for the alt leg.
         */
        private const val SWAP_INTENT_KEY = "swap"
        /**
         * Used both as the fragment tag in show and as the lookup key in isDisplaying.
         */
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"
        private const val TARGET_INTENT_KEY = "target"

        /**
         * Lives in the companion, so all instances share it for the process. show sets it and
         * onDismiss clears it. It covers the gap after DialogFragment.show commits its transaction
         * but before the manager can find the fragment by TAG.
         */
        private var m_isDisplaying: Boolean = false

        /**
         * Returns true if the shared flag is set or if the manager already holds this fragment
         * type under TAG. With a null manager, only the flag is checked.
         */
        fun isDisplaying(manager: FragmentManager?): Boolean {
            return m_isDisplaying || (manager?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment)
        }

        fun canShow(manager: FragmentManager?): Boolean {
            return FragmentLifecycleLogic.isSafeToShow(manager) && !isDisplaying(manager)
        }

        @JvmStatic
        private fun newPredefinedBuyInstance(targetConidEx: String?): SwapBottomSheetDialogFragment {
            return SwapBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("cylerel.activity.impact.preview.target_conidex", targetConidEx)
                }
            }
        }

        @JvmStatic
        private fun newPredefinedSellInstance(conidExchange: String?, secType: SecType): SwapBottomSheetDialogFragment {
            return SwapBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("cylerel.activity.conidExchange", conidExchange)
                    putString("cylerel.activity.secType", secType.code())
                }
            }
        }

        @JvmStatic
        fun showContractDialog(
            record: Record,
            manager: FragmentManager?,
        ) {
            if (canShow(manager)) {
                if (!record.hasPosition() && !SecType.isFundRecord(record)) {
                    if (record.isNotSwappable()) {
                        SwapBottomSheetDialogFragment().show(manager)
                    } else {
                        newPredefinedBuyInstance(record.conidExch()).show(manager)
                    }
                } else {
                    newPredefinedSellInstance(record.conidExch(), record.secTypeObj()).show(manager)
                }
            }
        }

        @JvmStatic
        fun showDialog(manager: FragmentManager?) {
            if (canShow(manager)) {
                SwapBottomSheetDialogFragment().show(manager)
            }
        }

        @JvmStatic
        fun showPredefinedContractsDialog(
            swappedConidEx: String?,
            targetConidEx: String?,
            manager: FragmentManager?,
        ) {
            if (canShow(manager)) {
                val dialog = SwapBottomSheetDialogFragment()
                val bundle = Bundle()
                if (StringUtils.isNotEmpty(swappedConidEx)) {
                    bundle.putString("cylerel.activity.conidExchange", swappedConidEx)
                }
                if (StringUtils.isNotEmpty(targetConidEx)) {
                    bundle.putString("cylerel.activity.impact.preview.target_conidex", targetConidEx)
                }
                dialog.arguments = bundle
                dialog.show(manager)
            }
        }
    }

    /**
     * Root view inflated in onCreateViewGuarded; findViewById searches only inside it, so lookups
     * return null before inflation.
     */
    private var m_content: View? = null
    private var m_previewButton: View? = null
    private var m_swapTitle: TextView? = null
    private var m_swapDescription: TextView? = null
    private var m_disclaimerHsbc: TextView? = null
    private var m_swapIcon: View? = null
    private var m_header: ConstraintLayout? = null
    private var m_buyOrderView: SwapOrderView? = null
    private var m_sellOrderView: SwapOrderView? = null
    private var m_accountDisplayNameTitle: PrivacyModeTextView? =
        null
    private var m_yourPositionSize: TextView? = null
    private var m_subscription: SwapSubscription? = null
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private var m_accountSelector: View? = null
    private var m_quantityControlContainer: View? = null
    private var m_quantityControlInputField: EnhancedEditText? = null
    private var m_quantityControlPlus: View? = null
    private var m_quantityControlMinus: View? = null
    private var m_hiddenFocusRequester: View? = null

    /**
     * Holds the header layout as it was inflated; cloned in onViewCreated and applied when no leg
     * is loaded.
     */
    private val m_defaultConstraintSet = ConstraintSet()
    /**
     * Loaded from a separate target layout and applied once at least one leg is loaded.
     */
    private val m_targetConstraintSet = ConstraintSet()
    /**
     * Receives the fragment's lifecycle callbacks in the overrides further down.
     */
    private val m_logic = FragmentLifecycleLogic(this)

    private var m_swapLinks: SwapOrderLinksView? = null

    /**
     * Evaluated once at construction and true whenever the account list is non-empty. It decides
     * whether the account selector is set up and whether animateViewsIfNeeded forces it visible.
     */
    private val m_hasMultipleAccounts = !Control.getInstance().accountList.isEmpty()

    /**
     * Passed to TradeAccountManager.requestAccount when the non-fund account selector is clicked.
     */
    val defaultAccountGetCallback = DefaultAccountCallback()

    /**
     * Opens the account chooser with the subscription's default account preselected, or the first
     * account if there is none. The snapshot e only marks which account is the default; a null e,
     * from the failure path, marks none.
     */
    private fun showAccountChooser(e: TradeAccountManager.AccountSnapshot?) {
        activity?.let { a ->
            a.supportFragmentManager?.let { sfm ->
                sfm.let { oe2AccountBottomSheetDialogFragmentManager ->
                    Oe2AccountBottomSheetDialogFragment.show(
                        oe2AccountBottomSheetDialogFragmentManager,
                        Oe2AccountBottomSheetDialogFragment.Builder()
                            .setAccount(
                                BackPressResult.ofNullable(
                                    getSubscription().defaultAccount ?: Control.getInstance().firstAccount
                                )
                            )
                            .setSelectable(true)
                            .setShowAllAccounts(true)
                            .setAllocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                            .setDefaultAccount(BackPressResult.ofNullable(e?.accountValue))
                            .setDefaultSelected(e?.isDefault == true)
                            .setCancelable(true)
                            .setDismissOnSelect(true),
                        m_accountChooserListener
                    )
                }
            }
        }
    }

    /**
     * Both outcomes open the chooser: fail opens it with no default snapshot, and done opens it
     * with the snapshot it received.
     */
    inner class DefaultAccountCallback : ResultCallback<TradeAccountManager.AccountSnapshot> {
        override fun fail(reason: String?) {
            logger().err(".defaultAccountGetCallback.fail Reason: $reason")
            showAccountChooser(null)
        }

        override fun done(result: TradeAccountManager.AccountSnapshot) {
            logger().err(".defaultAccountGetCallback.done defaultAccount: ${result.accountValue}")
            showAccountChooser(result)
        }
    }

    /**
     * Public show API. Clients must call it instead of the `show` overloads that take a tag.
     */
    fun show(manager: FragmentManager?) {
        // A null manager does nothing, and the display flag stays false. The flag is set only
        // after super.show has been called.
        manager?.let {
            super.show(manager, TAG)
            m_isDisplaying = true
        }
    }

    /**
     * Lazy lookup. It first tries the subscription manager under subscriptionKey(), which returns
     * a surviving instance after recreation, and otherwise builds a new one with that key. The
     * result is cached until onDestroy clears it.
     */
    override fun getSubscription(): SwapSubscription {
        if (m_subscription == null) {
            m_subscription = AppServices.getSubscriptionManager().get(subscriptionKey()) as SwapSubscription?
        }
        if (m_subscription == null) {
            m_subscription = SwapSubscription(subscriptionKey())
        }
        return m_subscription!!
    }

    /**
     * Both tag-taking overloads throw so that callers cannot skip the fixed TAG and the display
     * flag. show(manager) calls the superclass method directly, so these overrides do not affect
     * it.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    /**
     * Reads m_subscription directly instead of calling getSubscription, so it returns false before
     * the subscription exists. Otherwise it is true only when the main position equals the
     * NATIVE_US_FUND code.
     */
    private fun isUsNativeFundSwap(): Boolean =
        m_subscription?.getMainPosition()
            ?.let { mainPosition ->
                mainPosition == FundExchangeType.NATIVE_US_FUND.code()
            } ?: false

    /**
     * Passes a null description when the main controller or its details are missing.
     */
    private fun getSpannableMFundDescription(stringId: Int): CharSequence =
        BaseUIUtil.getSpannableMFundDescription(
            stringId,
            getSubscription().mainController?.contractDetails?.description,
            this
        )

    /**
     * Redraws the whole sheet from the subscription. It covers enabled states, the title and
     * description, the order views, the quantity control and the header layout. It is called from
     * onViewCreated, from onDataModelChanged and after each contract pick.
     */
    private fun updateUi() {
        // Account
        refreshAccountName()

        val isMainLoaded = getSubscription().isMainLoaded()
        val isAltLoaded: Boolean = getSubscription().isAltLoaded()
        // True when at least one leg is loaded; it drives the links, the disclaimer and the header
        // layout.
        val isImpactAvailable: Boolean = isMainLoaded || isAltLoaded

        val isPreviewAvailable = isMainLoaded &&
                isAltLoaded &&
                getSubscription().hasDifferentContracts()
        val isAccountValid = !Account.isNullOrEmpty(getSubscription().defaultAccount)

        m_previewButton?.isEnabled = isPreviewAvailable && isAccountValid

        m_buyOrderView?.isEnabled = isAccountValid
        m_sellOrderView?.isEnabled = isAccountValid

        m_swapLinks?.isEnabled = isImpactAvailable
        m_disclaimerHsbc?.isEnabled = isImpactAvailable

        // There are four cases: both legs loaded, main only, alt only, or neither. For example, if
        // only the alt leg is loaded, the target title and the target description are both
        // formatted with the alt contract's description.
        if (getSubscription().isMainLoaded() &&
            getSubscription().isAltLoaded()
        ) {
            val swapTitle = if (isFund) {
                StringIds.swap_title_fund_both
            } else {
                StringIds.swap_title_both
            }
            m_swapTitle?.text = ResourceStrings.getFormatted(
                swapTitle,
                getSubscription().mainController!!.contractDetails.description,
                getSubscription().altController!!.contractDetails.description
            )
            m_swapDescription?.visibility = View.GONE
        } else if (getSubscription().isMainLoaded()) {
            val selectString = if (isFund) {
                StringIds.swap_title_fund_main
            } else {
                StringIds.swap_title_main
            }
            m_swapTitle?.text = ResourceStrings.getFormatted(
                selectString,
                getSubscription().mainController!!.contractDetails.description
            )
            // A US native fund description has spans that are clickable through
            // LinkMovementMethod; the plain fund description does not set a movement method.
            if (isFund) {
                if (isUsNativeFundSwap()) {
                    m_swapDescription?.text = getSpannableMFundDescription(StringIds.swap_description_us_native_fund)
                    m_swapDescription?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    m_swapDescription?.text = getSpannableMFundDescription(StringIds.swap_description_fund)
                }
            } else {
                val stringId = StringIds.swap_description_main
                m_swapDescription?.text = ResourceStrings.getFormatted(
                    stringId,
                    getSubscription().mainController!!.contractDetails.description
                )
            }
            m_swapDescription?.visibility = View.VISIBLE
        } else if (getSubscription().isAltLoaded()) {
            val swapTitle = if (isFund) {
                StringIds.swap_title_fund_target
            } else {
                StringIds.swap_title_target
            }

            m_swapTitle?.text = ResourceStrings.getFormatted(
                swapTitle,
                getSubscription().altController!!.contractDetails.description
            )
            val descStringId =
                if (isFund) {
                    StringIds.swap_description_fund_target
                } else {
                    StringIds.swap_description_target
                }
            m_swapDescription?.text = ResourceStrings.getFormatted(
                descStringId,
                getSubscription().altController!!.contractDetails.description
            )
            m_swapDescription?.visibility = View.VISIBLE
        } else {
            val title: String = if (isFund) {
                ResourceStrings.getString(StringIds.swap_title_fund_empty)
            } else {
                ResourceStrings.getString(StringIds.swap_title_empty)
            }
            m_swapTitle?.text = title
            val desc: CharSequence = if (isFund) {
                getSpannableMFundDescription(
                    if (isUsNativeFundSwap()) StringIds.swap_description_us_native_fund_empty else StringIds.swap_description_fund
                )
            } else {
                ResourceStrings.getString(StringIds.swap_description_empty)
            }
            m_swapDescription?.text = desc
            m_swapDescription?.visibility = View.VISIBLE
        }

        updateQuantityControl()

        val activity = activity
        // When the main leg is loaded, its details bind both the sell view and the buy view.
        // Otherwise only the sell view shows the loading, error or select state that matches the
        // subscription's status.
        if (isMainLoaded) {
            activity?.let { a ->
                val mainConfig = getSubscription().mainController!!.contractDetails
                m_sellOrderView?.bindSellOrder(
                    a,
                    mainConfig,
                    getSubscription().mainController!!.orderRules!!
                )
                m_buyOrderView?.bindBuyOrder(
                    mainConfig,
                    getSubscription().mainController!!.orderRules!!,
                    getSubscription().defaultAccount
                )

                // Done only for funds; the non-fund path never touches the position size view
                // here.
                if (isFund) {
                    // Position size is hidden first and made visible here only when the size is
                    // non-empty.
                    m_yourPositionSize?.visibility = View.GONE
                    mainConfig.positionSize
                        ?.let { size ->
                            if (StringUtils.isNotEmpty(size)) {
                                m_yourPositionSize?.visibility = View.VISIBLE
                                m_yourPositionSize?.text = ResourceStrings.getFormatted(StringIds.your_position_size, size)
                            }
                        }
                }
            }

        } else if (getSubscription().isMainLoading()) {
            m_sellOrderView?.setLoadingState(getSubscription().orderSide)
        } else if (getSubscription().isMainFailed()) {
            m_sellOrderView?.setErrorState(getSubscription().mainStatus)
        } else {
            m_sellOrderView?.setSelectState(getSubscription().orderSide)
        }

        // This block runs after the main block and also updates the buy view: it either rebinds it
        // with the alt details or sets its loading, error or select state.
        if (isAltLoaded) {
            // Target
            activity?.let { a ->
                m_buyOrderView?.let { buyerView ->
                    val account = getSubscription().defaultAccount
                    val altConfig = getSubscription().altController!!.contractDetails
                    val altContract = getSubscription().altController!!.orderRules!!
                    val mainConfig = getSubscription().mainController?.contractDetails
                    val mainContract = getSubscription().mainController?.orderRules
                    // Tells the buy view whether the main leg is also loaded, because the main
                    // details and rules passed with it may be null.
                    val primary = isMainLoaded

                    buyerView.bindBuyOrderWithAlt(
                        a,
                        account,
                        altConfig,
                        altContract,
                        mainConfig,
                        mainContract,
                        primary
                    )
                }
            }

        } else if (getSubscription().isAltLoading()) {
            m_buyOrderView?.setLoadingState(getSubscription().orderSide)
        } else if (getSubscription().isAltFailed()) {
            m_buyOrderView?.setErrorState(getSubscription().altStatus)
        } else {
            m_buyOrderView?.setSelectState(getSubscription().orderSide)
        }

        val isPreviewAvailbleIncludesMainOnly = isImpactAvailable
        val previewButton = m_previewButton
        // The layout switches only when the preview button's visibility no longer matches whether
        // any leg is loaded; a null button always switches. For example, with no legs loaded,
        // showMainOnly is true and the default set is applied; after the first leg loads, the
        // target set is applied with an animation.
        if (previewButton == null || (previewButton.visibility == View.VISIBLE) != isPreviewAvailbleIncludesMainOnly) {
            animateViewsIfNeeded(true, !isPreviewAvailbleIncludesMainOnly)
        }
    }

    /**
     * Shown for funds only. The input, minus and plus are enabled only once the main leg is
     * loaded, and while enabled the input is overwritten with the subscription's formatted
     * quantity on every redraw.
     */
    private fun updateQuantityControl() {
        if (isFund) {
            val mainContractLoaded = getSubscription().isMainLoaded()

            m_quantityControlInputField?.let { input ->
                val enabled = mainContractLoaded
                input.isEnabled = enabled

                if (enabled) {
                    input.setText(getSubscription().formattedQuantity)
                }
            }

            m_quantityControlMinus?.isEnabled = mainContractLoaded
            m_quantityControlPlus?.isEnabled = mainContractLoaded

            m_quantityControlContainer?.visibility = View.VISIBLE
        } else {
            m_quantityControlContainer?.visibility = View.GONE
        }
    }

    /**
     * Derived from orderSide, which onCreateViewGuarded sets from the secType argument.
     */
    private val isFund: Boolean
        get() = getSubscription().orderSide == SecType.FUND

    private fun refreshAccountName() {
        m_accountDisplayNameTitle?.let { t ->
            val accountName = getSubscription().defaultAccount?.displayName ?: Account.DEFAULT.displayName
            t.text = accountName
        }
    }

    /**
     * Looks for an existing child with the same key, which is how a recreated fragment gets back
     * its earlier state. If one matches, the fragment adopts it; if several match, the last one
     * wins. If none matches, the fragment's own subscription is added as a child.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key = subscriptionKey()
        // Find and copy for restore
        var s: SwapSubscription? = null
        val children: List<BaseSubscription> = parentSubscription.children
        for (child in children) {
            if (child.subscriptionKey == key) {
                s = child as SwapSubscription
            }
        }
        if (s == null) {
            // Wasn't previously in children
            parentSubscription.addChild(getSubscription())
        } else {
            // Already a child, make this it
            m_subscription = s
        }
    }

    override fun findViewById(id: Int): View? {
        return m_content?.findViewById(id)
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Returns the cached field without creating one, so this may be null where getSubscription
     * would not be.
     */
    override fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return FragmentLifecycleLogic.getActivitySafely(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attach()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        getSubscription()
            .apply {
                val sideStr = arguments?.getString("cylerel.activity.secType")
                orderSide = SecType.get(sideStr)
            }
            .let {
                m_content = inflater.inflate(
                    LayoutIds.swap_bottom_sheet,
                    container,
                    false
                )
                    ?.also { contentView ->
                        BaseUIUtil.applyTitleStyle(contentView.findViewById<TextView>(ViewIds.title))
                    }

                m_content
            }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BaseUIUtil.setupBottomSheetDialog(dialog)

        m_yourPositionSize = view.findViewById<TextView>(ViewIds.your_position_size)

        view.findViewById<SwapOrderView>(ViewIds.sell_order_view).also { v ->
            if (!isFund) {
                v.setOnClickListener {
                    openContractSearch(SWAP_INTENT_KEY)
                }
            }

            m_sellOrderView = v
        }

        view.findViewById<SwapOrderView>(ViewIds.buy_order_view).also { v ->
            v.setOnClickListener {
                openContractSearch(TARGET_INTENT_KEY)
            }

            m_buyOrderView = v
        }

        m_swapIcon = view.findViewById(ViewIds.swap_icon)

        m_previewButton = view.findViewById<View>(ViewIds.preview_button).also { b ->
            b.setOnClickListener {
                // While the quantity field has focus, a click only moves focus away, which commits
                // the typed quantity through the focus listener, so a second click is needed to
                // continue. After that the sheet is dismissed and the preview opens with a market
                // DAY order, outside-RTH false, the subscription's quantity and the alt conidEx,
                // marked with side 'S'.
                if (m_quantityControlInputField!!.hasFocus()) {
                    resetFocus()
                } else {
                    dismiss()

                    val intentData = OrderDataParcelable().apply {
                        setAccount(getSubscription().defaultAccount!!.accountId)
                        setOrderType(OrderTypeToken.MARKET.code)
                        setTimeInForce(TimeInForce.DAY.code)
                        setOutsideRth(false.toString())
                        setQuantity(getSubscription().quantity?.toString())
                        setConidEx(getSubscription().altController!!.conidEx)
                    }

                    OrderPreviewBottomSheetDialogFragment.newSwapInstance(
                        getSubscription().mainController!!.conidEx,
                        getSubscription().altController!!.conidEx,
                        getSubscription().mainController!!.contractDetails.description!!,
                        intentData,
                        getSubscription().mainController!!.orderRules!!,
                        'S',
                        isFund
                    )
                        .also { dialog ->
                            dialog.show(parentFragmentManager)
                        }
                }
            }
        }
        m_swapTitle = view.findViewById<TextView>(ViewIds.swap_title)
        m_swapDescription = view.findViewById<TextView>(ViewIds.swap_description)

        // The account selector is used only while the account list is non-empty. The fund selector
        // gets no click listener here, while the non-fund selector asks for the default account
        // first and then opens the chooser.
        if (m_hasMultipleAccounts) {
            if (isFund) {
                view.findViewById<View>(ViewIds.fund_account_selector).also { accountSelector ->
                    accountSelector?.let {
                        m_accountDisplayNameTitle = it.findViewById<PrivacyModeTextView>(ViewIds.account_display_name)
                            ?.also { accountDisplayName ->
                                accountDisplayName.initPrivacyDisplayMode(privacyModeForAccountChooser())
                            }

                        accountSelector.visibility = View.VISIBLE
                    }

                    m_accountSelector = accountSelector
                }
            } else {
                view.findViewById<View>(ViewIds.account_selector).also { accountSelector ->
                    accountSelector?.let {
                        m_accountDisplayNameTitle = it.findViewById<PrivacyModeTextView>(ViewIds.account_display_name)
                            ?.also { accountDisplayName ->
                                accountDisplayName.initPrivacyDisplayMode(privacyModeForAccountChooser())
                            }
                        // Requests the default account, then shows the account chooser
                        accountSelector.setOnClickListener {
                            // Nothing happens when no TradeAccountManager instance is present.
                            TradeAccountManager.getInstance().ifPresent { tm ->
                                tm.requestAccount(
                                    BackPressResult.of(defaultAccountGetCallback),
                                    false
                                )
                            }
                        }

                        accountSelector.visibility = View.VISIBLE
                    }

                    m_accountSelector = accountSelector
                }
            }

            refreshAccountName()
        }

        // Header
        m_header = view.findViewById(ViewIds.header)

        initQuantityControl(view as ViewGroup)

        // Must run after m_header is found and before any call to animateViewsIfNeeded, because
        // both sets are applied to that header.
        m_defaultConstraintSet.clone(m_header)
        m_targetConstraintSet.load(context, LayoutIds.swap_bottom_sheet_target)

        // setupLinks receives isFund and the disclaimer flag, and its callback opens the legal
        // disclosures for the same fund mode.
        view.findViewById<SwapOrderLinksView>(ViewIds.swap_links)
            ?.also { linksView ->
                linksView.setupLinks(
                    isFund,
                    ControlFlags.isDisclaimerRequired(),
                    true
                ) { v ->
                    SwapLegalDisclosuresBottomSheetFragment.show(parentFragmentManager, isFund)
                }
            }
            .also {
                m_swapLinks = it
            }


        m_disclaimerHsbc = view.findViewById<TextView>(ViewIds.disclaimer)
            ?.also {
                if (ControlFlags.isDisclaimerRequired()) {
                    it.setOnClickListener {
                        SwapLegalDisclosuresBottomSheetFragment.show(
                            parentFragmentManager,
                            isFund
                        )
                    }
                }
            }

        // Only the target set follows the disclaimer flag, so the disclaimer's visibility in the
        // default layout stays as inflated.
        m_targetConstraintSet.setVisibility(
            ViewIds.disclaimer,
            if (ControlFlags.isDisclaimerRequired()) View.VISIBLE else View.GONE
        )

        // After recreation, if the restored subscription already has a leg loaded, the target
        // layout is applied at once without animation.
        val isContractsRestored = savedInstanceState != null &&
                (getSubscription().isAltLoaded() || getSubscription().isMainLoaded())

        if (isContractsRestored) {
            animateViewsIfNeeded(animate = false, showMainOnly = false)
        }

        // Load the target contract passed in the arguments
        arguments?.getString("cylerel.activity.impact.preview.target_conidex", null)
            ?.let { conidExch ->
                getSubscription().loadAltContract(conidExch)
            }

        activity?.apply {
            // Reconnects the chooser listener to a chooser that may have survived recreation, so a
            // selection made there still reaches onAccountChanged.
            supportFragmentManager?.let { sfm ->
                Oe2AccountBottomSheetDialogFragment.restoreListener(sfm, m_accountChooserListener)
            }
        }

        updateUi()

        ActivityTitleHelper().setup(this, view)
    }

    private val m_accountChooserListener = AccountChooserListener()

    inner class AccountChooserListener : AccountSelectionListener {
        override fun onAccountChooserDismissed() {}
        override fun onAccountSelected(account: Account?) {
            onAccountChanged(BackPressResult.ofNullable(account))
        }

        override fun getTradeContracts() =
            OrderUtils.getAccountNames(getSubscription().mainController?.orderRules)
    }

    /**
     * Both controllers are cleared because loaded contracts are tied to the previous account, and
     * the sheet is redrawn. The alt leg is not reloaded afterwards, and the main leg is reloaded
     * only through the deferred argument below.
     */
    fun onAccountChanged(accountOpt: BackPressResult<Account?>) {
        val prevAccount = getSubscription().defaultAccount
        getSubscription().run {
            setDefaultAccount(accountOpt.orElse(null))
            setAltController(null)
            setMainController(null)
        }

        onDataModelChanged()

        // Apply deferred main contract if need be
        val wasDefaultAccountSet = Account.isNullOrEmpty(prevAccount)

        if (wasDefaultAccountSet) {
            arguments?.let { a ->
                val mainContract = a.getString("cylerel.activity.conidExchange", null)

                if ((mainContract != null)
                    && (getSubscription().mainController == null)
                    && !Account.isNullOrEmpty(
                        getSubscription().defaultAccount
                    )
                ) {
                    getSubscription().loadMainContract(mainContract)
                    arguments?.remove("cylerel.activity.conidExchange")
                }
            }
        }
    }

    override fun onResultCancel() {
        // Ignore
    }

    /**
     * The lifecycle overrides from here to onDestroyView call the superclass first and then
     * forward to m_logic.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.saveState()
    }

    override fun onPause() {
        super.onPause()
        m_logic.pause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.resume()
    }

    override fun onStop() {
        super.onStop()
        m_logic.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        m_logic.destroyView()
    }

    /**
     * Clearing both fields makes the next getSubscription rebuild the key from the current
     * activity and look the subscription up again.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the shared flag so canShow allows the sheet to open again.
        m_isDisplaying = false
    }

    /**
     * Does nothing when no activity is available through getActivityIfSafe. runOnUiThread runs
     * updateUi immediately when already on the UI thread and posts it otherwise.
     */
    fun onDataModelChanged() {
        getActivityIfSafe()?.let { a ->
            a.runOnUiThread {
                updateUi()
            }
        }
    }

    private fun openContractSearch(swapOrTarget: String?) {
        // The swap key opens the swap search activity, and any other value opens the target
        // search.
        val intent = Intent(
            context,
            if (swapOrTarget == SWAP_INTENT_KEY) {
                AppServices.getRouter().swapContractSearchActivity()
            } else {
                AppServices.getRouter().targetContractSearchActivity()
            }
        )
        intent.apply {
            putExtra("cylerel.activity.transparent", true)
            putExtra(
                "cylerel.form.selectcontract.returnToParent",
                true
            )
            putExtra("cylerel.form.selectcontract.swap_contract_search", true)
            // The main leg's conid and symbol are sent for either leg, and may be null when no
            // main leg is loaded.
            putExtra(
                "cylerel.form.selectcontract.swap_conid",
                getSubscription().mainController?.contractDetails?.conid
            )
            putExtra(
                "cylerel.form.selectcontract.swap_symbol",
                getSubscription().mainController?.contractDetails?.symbol
            )
            // The search echoes this value back, and onActivityResult uses it to decide which leg
            // the result belongs to.
            putExtra("cylerel.form.selectcontract.mirror_data", swapOrTarget)
            if (isFund) {
                // Funds also pass the fund family and the US native flag, so the search can narrow
                // its choices to match.
                putExtra(
                    "cylerel.form.selectcontract.fund_family_conidex",
                    getSubscription().mainController?.contractDetails?.fundFamilyConidEx
                )
                putExtra(
                    "cylerel.mfund.exchange.isusnativefundswap",
                    isUsNativeFundSwap()
                )
            }
        }

        startActivityForResult(
            intent,
            RequestCodes.SELECT_CONTRACT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is routed by its data alone, without reading requestCode or resultCode. Each
        // missing piece is logged and the result is dropped.
        if (data == null) {
            LogUtils.logError("Contract search returned empty result.")
            return
        }

        val stringExtra = data.getStringExtra("cylerel.form.selectcontract.mirror_data")
        if (!StringUtils.isNotEmpty(stringExtra)) {
            LogUtils.logError("Contract search has not returned MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
            return
        }

        val contractDetailsData =
            data.getParcelableExtra<ContractDetailsData>("cylerel.contractdetails.data")
        if (contractDetailsData == null) {
            LogUtils.logError("Contract search has not returned a contract.")
            return
        }

        val contract = contractDetailsData.quoteItem()
        if (stringExtra == SWAP_INTENT_KEY) {
            selectSwappedPositionContract(contract.conidExch)
        } else if (stringExtra == TARGET_INTENT_KEY) {
            selectTargetPositionContract(contract.conidExch)
        } else {
            LogUtils.logError("Contract search has returned a contract without conidex.")
            return
        }
    }

    private fun selectSwappedPositionContract(conidEx: String) {
        // Removing the argument stops onAccountChanged from later loading the preset contract over
        // the user's pick.
        arguments?.remove("cylerel.activity.conidExchange")

        getSubscription().loadMainContract(conidEx)
        updateUi()
    }

    private fun selectTargetPositionContract(conidEx: String) {
        // Removing the argument stops onViewCreated from loading the preset target again after
        // recreation.
        arguments?.remove("cylerel.activity.impact.preview.target_conidex")

        getSubscription().loadAltContract(conidEx)
        updateUi()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    /**
     * Starting the delayed transition before applyTo animates the layout change. While the account
     * selector is in use, both sets force the selector visible, and the default set also forces
     * the divider visible, so switching sets never hides it. For example, showMainOnly true
     * applies the default set.
     */
    private fun animateViewsIfNeeded(animate: Boolean, showMainOnly: Boolean = false) {
        val header = m_header
        if (header != null) {
            if (animate) {
                TransitionManager.beginDelayedTransition(header)
            }

            if (m_hasMultipleAccounts) {
                val id: Int = if (isFund) {
                    ViewIds.fund_account_selector
                } else {
                    ViewIds.account_selector
                }

                m_targetConstraintSet.setVisibility(
                    id,
                    View.VISIBLE
                )
                m_defaultConstraintSet.setVisibility(
                    id,
                    View.VISIBLE
                )
                m_defaultConstraintSet.setVisibility(
                    ViewIds.account_selector_divider,
                    View.VISIBLE
                )
            }
            if (showMainOnly) {
                m_defaultConstraintSet
            } else {
                m_targetConstraintSet
            }.applyTo(header)
        }
    }

    /**
     * The quantity field commits on focus loss and on the IME done action, and a back press inside
     * it moves focus to the hidden requester, which in turn commits. Minus and plus step the
     * quantity through the subscription.
     */
    private fun initQuantityControl(root: ViewGroup) {
        m_quantityControlContainer = root.findViewById<View>(ViewIds.quantity_control_container).also {
            m_hiddenFocusRequester = it.findViewById(ViewIds.hidden_focus_requester)

            m_quantityControlInputField = it
                .findViewById<EnhancedEditText>(ViewIds.quantity_control_input)
                .also { editText ->
                    editText.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            commitQuantityChange()
                        }
                    }
                    editText.setSelectAllOnFocus(true)
                    editText.onBackPressedCallback {
                        resetFocus()
                    }
                    BaseUIUtil.setupImeDoneAction(
                        editText,
                        { commitQuantityChange() },
                        editText.id,
                        m_hiddenFocusRequester
                    )
                }

            m_quantityControlMinus = it.findViewById<View>(ViewIds.quantity_control_minus)
                .also { minusTv ->
                    minusTv.setOnClickListener {
                        decrementQuantity()
                    }
                }

            m_quantityControlPlus = it.findViewById<View>(ViewIds.quantity_control_plus)
                .also { plusTv ->
                    plusTv.setOnClickListener {
                        incrementQuantity()
                    }
                }
        }
    }

    /**
     * The subscription parses the typed text and returns the formatted quantity, which replaces
     * the field's contents.
     */
    private fun commitQuantityChange() {
        m_quantityControlInputField?.let { inputField ->
            val newQuantity = getSubscription().updateQuantity(inputField.text.toString())
            inputField.setText(newQuantity)
        }
    }

    private fun decrementQuantity() {
        // Focus moves away before stepping, which commits any typed text through the focus
        // listener, so the step applies to the committed value. incrementQuantity follows the same
        // order.
        BaseUIUtil.hideKeyboard(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val newQuantity = getSubscription().decrementQuantity()
        m_quantityControlInputField?.setText(newQuantity)
    }

    private fun resetFocus() {
        // The hidden view takes focus so that the quantity field loses it.
        m_hiddenFocusRequester?.requestFocus()
    }

    private fun incrementQuantity() {
        BaseUIUtil.hideKeyboard(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        val newQuantity = getSubscription().incrementQuantity()
        m_quantityControlInputField?.setText(newQuantity)
    }

    private fun privacyModeForAccountChooser(): PrivacyDisplayMode {
        return PrivacyDisplayMode.NORMAL
    }

    /**
     * The key combines the class name with the host activity's key when an activity is attached,
     * and uses the class name alone otherwise. The host must implement AsyncActivityHost or the
     * cast throws. The first key computed stays cached until onDestroy clears it.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            val act = activity
            if (act != null) {
                val actSubKey = (act as AsyncActivityHost).createSubscriptionKey()
                m_subscriptionKey = BaseSubscription.SubscriptionKey(
                    SwapBottomSheetDialogFragment::class.java.name, actSubKey
                )
            } else {
                m_subscriptionKey = BaseSubscription.SubscriptionKey(
                    SwapBottomSheetDialogFragment::class.java.name
                )
            }
        }
        return m_subscriptionKey!!
    }
}
