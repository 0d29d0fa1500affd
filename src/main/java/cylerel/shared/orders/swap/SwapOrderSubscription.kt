/*
 * Holds the state behind a swap order screen: it resolves a default account, loads a main contract
 * and an alternate contract through SwapContractController subclasses, and tracks the quantity
 * entered for the order. On activation it cancels old controllers, waits for accounts, and then
 * either switches account or loads the main contract named by the fragment's conidExchange
 * argument. The quantity starts empty, takes its first value from the main contract's independent
 * position, and changes through typing or stepping up and down within the order rules and the
 * contract's maximum. Each controller's onDataChanged override asks the bound
 * SwapBottomSheetDialogFragment to refresh, and deactivation unsubscribes both controllers.
 */
package cylerel.shared.orders.swap

import account.Account
import account.AccountListener
import app.broker.AppServices
import contract.ConidEx
import app.contract.SecType
import control.Control
import cylerel.activity.base.ActivityFeatures
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import cylerel.shared.activity.orders.OrderSubscription
import cylerel.shared.activity.orders.OrderUtils
import cylerel.shared.app.TradeAccountManager
import cylerel.shared.ui.component.AccountSelector
import cylerel.shared.util.BaseUIUtil
import scannercore.ContractDetails
import orders.OrderRulesResponse
import orders.OrderTypeToken
import portfolio.PortfolioPositionUtils
import res.StringIds
import strings.ResourceStrings
import subscription.ContractSubscriber
import util.StringUtils
import utils.BackPressResult
import utils.LogUtils
import cylerel.activity.selectcontract.ResultCallback

class SwapOrderSubscription(key: BaseSubscription.SubscriptionKey?) : StatefulSubscriptionActivity(key) {
    /**
     * Set once when the object is built: the selected account, or null when that account is not
     * valid.
     */
    var defaultAccount: Account? = findDefaultAccount()
    var mainController: SwapContractController? = null
    var altController: SwapContractController? = null
    private var quantity: Double? = null

    var orderSide: SecType = SecType.UNKNOWN
    /**
     * Computed from orderSide on every read, so changing orderSide changes which security types
     * the controllers accept.
     */
    val isSellSide
        get() = SecType.isFund(orderSide)

    val formattedQuantity: String
        get() = formatQuantity(getQuantity())

    /**
     * Parses the text and, when order rules exist, passes it through adjustQuantity. The value is
     * stored only if the preview validation passes. If the text fails to parse or the quantity is
     * rejected, the stored quantity stays as it was, and the returned text shows that earlier
     * value.
     */
    fun onQuantityTyped(text: String): String {
        try {
            val rules = mainController?.orderRules
            val numValue = if (mainController != null && rules != null) rules.adjustQuantity(text.toDouble()) else text.toDouble()
            val orderAllowed = StringUtils.isValidationPassed(buildOrderPreview(text, numValue))
            if (orderAllowed) quantity = numValue
        } catch (e: NumberFormatException) {
            // ignore typing errors; the previous quantity is shown instead
        }
        return formattedQuantity
    }

    val maxQuantityText: String
        get() {
            // step up by one increment, capped at the contract's maximum quantity
            val quantityIncrement = mainController?.orderRules?.quantityIncrement
            // getQuantity may seed the quantity from the main contract's position the first time
            // it is read.
            val origQuantity = getQuantity()
            val maxQuantity = mainController?.contractDetails?.maxQuantity
            if (quantityIncrement == null || origQuantity == null || maxQuantity == null) return ""
            val newQuantity = origQuantity + quantityIncrement
            // This getter writes to quantity, so every read steps it up again. Example with
            // increment 1 and max 10: 5.0 becomes 6.0, 3.7 becomes 4.7 and is truncated to 4.0,
            // and 9.5 becomes 10.5, which is capped to 10.0.
            quantity = if (newQuantity >= maxQuantity) maxQuantity else newQuantity.toInt().toDouble()
            return formatQuantity(quantity)
        }

    val defaultQuantityText: String
        get() {
            // get base quantity
            val quantityIncrement = mainController?.orderRules?.quantityIncrement
            val baseQuantity = getQuantity()
            if (quantityIncrement == null || baseQuantity == null) return ""

            // A quantity below one increment is returned as it is and is not stored.
            if (baseQuantity < quantityIncrement) return formatQuantity(baseQuantity)

            // Whole quantities step down by one increment, fractional ones are only floored:
            val correctedQuantity = if (baseQuantity % 1 == 0.0) baseQuantity - quantityIncrement else baseQuantity

            // get floored value
            quantity = if (correctedQuantity < quantityIncrement) quantityIncrement.toDouble() else correctedQuantity.toInt().toDouble()
            return formatQuantity(quantity)
        }

    /**
     * Returns the max-size message first when the quantity is over the contract's maximum.
     * Otherwise it returns OrderUtils' validation text, checked against the first allowed market
     * order type, or null when no market type exists, and checked as a fund.
     */
    fun buildOrderPreview(quantityStr: String, quantityNum: Double): String? {
        val quantity = quantityNum
        val maxOrderSize = mainController?.contractDetails?.maxQuantity
        if (maxOrderSize != null && quantity > maxOrderSize) return ResourceStrings.getString(StringIds.swap_quantity_exceeds_max)
        val orderType =
            mainController?.orderRules?.getAllowedOrderTypes(true)?.firstOrNull { orderType -> orderType.orderTypeToken == OrderTypeToken.MARKET }
        return OrderUtils.getValidationMessage(
            quantity,
            quantityStr,
            null,
            orderType,
            mainController?.orderRules,
            false,
            null,
            SecType.FUND
        )
    }

    /**
     * Returns null when no fragment is bound or when the bound fragment is not the swap sheet.
     */
    public override fun getFragment(): SwapBottomSheetDialogFragment? {
        val fragment = super.getFragment()
        return fragment as? SwapBottomSheetDialogFragment
    }

    /**
     * Acts only once: on the first selection it unregisters itself and then passes the account to
     * the fragment.
     */
    val accountListener: AccountListener = object : AccountListener {
        override fun accountSelected(account: Account) {
            Control.getInstance().removeAccountListener(this)
            getFragment()?.apply {
                onAccountChanged(BackPressResult.of(account))
            }
        }
    }

    val defaultAccountCallback: ResultCallback<TradeAccountManager.AccountSnapshot> =
        object : ResultCallback<TradeAccountManager.AccountSnapshot> {
            // Works out the default order account from the allowed accounts, the current selection
            // and the requested snapshot. An empty result does nothing. A different account
            // registers accountListener and selects that account. The same account loads the main
            // contract straight away.
            override fun onSuccess(result: TradeAccountManager.AccountSnapshot) {
                val actualDefaultAccount = findDefaultAccount()
                val hasConidExchange =
                    getFragment()?.arguments?.containsKey("cylerel.activity.conidExchange") == true
                val defaultAccount = OrderSubscription.getOrderDefaultAccount(
                    OrderSubscription.getAllowedAccounts(null),
                    actualDefaultAccount,
                    result.accountValue,
                    hasConidExchange,
                    false,
                    null
                )
                if (!Account.isEmptyAccount(defaultAccount)) {
                    if (!StringUtils.isSameAccount(this@SwapOrderSubscription.defaultAccount, defaultAccount)) {
                        Control.getInstance().reconnecting(accountListener)
                        AccountSelector.selectAccount(defaultAccount, true, getFragment()?.context)
                    } else {
                        conidExchange?.let {
                            loadMainContract(it)
                        }
                    }
                }
            }

            // A failure is only logged, so no contract is loaded along this path.
            override fun onError(error: String?) {
                _logger.err(".defaultAccountCallback.fail Reason: $error")
            }
        }

    val conidExchange: String?
        get() = getFragment()?.arguments?.getString("cylerel.activity.conidExchange", null)

    val mainPosition: String?
        get() {
            val details = mainController?.contractDetails
            return details?.positionText
        }

    /**
     * These three checks treat a null controller as not being in any state.
     */
    fun isFailed(controller: SwapContractController?): Boolean =
        controller != null && controller.loadingState == SwapContractController.LoadingState.FAILED

    fun isLoaded(controller: SwapContractController?): Boolean =
        controller != null && controller.loadingState == SwapContractController.LoadingState.LOADED

    fun isLoading(controller: SwapContractController?): Boolean =
        controller != null && controller.loadingState == SwapContractController.LoadingState.LOADING

    val isMainFailed: Boolean
        get() = isFailed(mainController)
    val mainStatus: String?
        get() = mainController?.status
    val isMainLoaded: Boolean
        get() = isLoaded(mainController)
    val isMainLoading: Boolean
        get() = isLoading(mainController)

    val isAltFailed: Boolean
        get() = isFailed(altController)
    val altStatus: String?
        get() = altController?.status
    val isAltLoaded: Boolean
        get() = isLoaded(altController)
    val isAltLoading: Boolean
        get() = isLoading(altController)

    override fun onActivate() {
        // Stops earlier controllers before any new load, so their results cannot overwrite the new
        // ones.
        mainController?.cancel()
        altController?.cancel()
        // Gives TradeAccountManager an account request, which ends in defaultAccountCallback, and
        // a Runnable that loads the main contract from conidExchange.
        TradeAccountManager.getInstance().onAccountsReady(
            { manager -> manager.requestAccount(BackPressResult.of(defaultAccountCallback), false) },
            Runnable {
                conidExchange?.let {
                    loadMainContract(it)
                }
            }
        )
    }

    override fun onFragmentBound(fragment: ActivityFeatures) {
        super.onFragmentBound(fragment)
        if (fragment is SwapBottomSheetDialogFragment) {
            // Refreshes a newly bound swap sheet so it shows controller state that was loaded
            // before the binding.
            fragment.onDataModelChanged()
        }
    }

    override fun onDeactivate() {
        mainController?.unsubscribe()
        altController?.unsubscribe()
    }

    override fun loggerName(): String = "SwapSubscription"

    fun loadMainContract(conidEx: String) {
        // A new controller is built only when the conid or the account differs from the current
        // one. A repeated call with the same pair keeps the existing controller and its
        // subscription.
        if (!StringUtils.isSameValue(mainController?.conid, conidEx)
            || !StringUtils.matchesAccount(
                mainController?.accountId,
                defaultAccount
            )
        ) {
            val controller = MainContractController(conidEx, this, defaultAccount)
            // The new controller is assigned before load, so any callback during loading that
            // reads the owner sees this controller.
            mainController = controller
            controller.load()
            subscribeToContract(conidEx, controller)
        }
    }

    fun loadAltContract(conidEx: String) {
        if (!StringUtils.isSameValue(altController?.conid, conidEx)
            || !StringUtils.matchesAccount(
                altController?.accountId,
                defaultAccount
            )
        ) {
            val controller = AltContractController(conidEx, this, defaultAccount)
            altController = controller
            controller.load()
            subscribeToContract(conidEx, controller)
        }
    }

    fun subscribeToContract(conidEx: String, controller: SwapContractController) {
        // The market-data subscription uses the security type taken from the controller's
        // contract.
        val secTypeCode = controller.contract.secTypeCode
        ContractSubscriber.subscribeContract(
            AppServices.getPlatformStore().context,
            ConidEx(conidEx),
            SecType.fromCode(secTypeCode)
        )
    }

    fun findDefaultAccount(): Account? {
        // Returns the selection when it is null or valid, and null when the account is invalid.
        return Control.getInstance().selectedAccount.takeIf { it == null || it.isValid }
    }

    /**
     * Formats as a fund share quantity using the main rules' decimal format. A null quantity gives
     * an empty string.
     */
    fun formatQuantity(quantity: Double?): String {
        return if (quantity != null)
            (BaseUIUtil.formatNumber(
                OrderRulesResponse.formatValue(quantity, SecType.FUND, 'S', mainController?.orderRules?.decimalFormat)
            ).toString()) else ""
    }

    /**
     * Takes the quantity from the main contract's independent position once that contract is loaded.
     *
     * @return null while there is no quantity and the main contract is not loaded or has no independent position
     */
    fun getQuantity(): Double? {
        // The position is copied only while no quantity is stored, so a typed or stepped value is
        // never replaced by it.
        if (quantity == null && isMainLoaded) {
            mainController?.contractDetails?.independentPosition?.let {
                quantity = BaseUIUtil.parseDouble(it)
            }
        }
        return quantity
    }

    fun hasDifferentContracts(): Boolean {
        val main = mainController
        val alt = altController
        // Returns true unless both controllers exist and share a conid, so a missing controller
        // counts as different.
        return !(main != null && alt != null && main.conid == alt.conid)
    }

    class MainContractController(
        contract: String,
        private val owner: SwapOrderSubscription,
        account: Account?
    ) : SwapContractController(contract, account) {
        /**
         * Returns the first failure: the base check first, then a stock check on the buy side,
         * then a check for a valid formatted independent position.
         */
        override fun validateRecord(recordData: ContractDetails, orderRules: OrderRulesResponse?): String? {
            val message = super.validateRecord(recordData, orderRules)
            if (!StringUtils.isEmpty(message)) return message
            if (!owner.isSellSide && !SecType.isStock(recordData.secType())) {
                return ResourceStrings.getString(StringIds.swap_stock_required)
            }
            if (!PortfolioPositionUtils.isValidPosition(recordData.formattedIndependentPosition)) return ResourceStrings.getString(StringIds.swap_position_required)
            return null
        }

        override fun isContractLoaded(withPosition: Boolean): Boolean {
            val loaded = super.isContractLoaded(withPosition)

            // Check if the position is present.
            val hasPosition = loaded && StringUtils.hasPositions(
                contractDetails.position,
                contractDetails.formattedPosition,
                contractDetails.independentPosition,
                contractDetails.formattedIndependentPosition
            )
            // The log is written only when a position was requested, but the result needs a
            // position whatever withPosition is.
            if (!hasPosition && withPosition) {
                LogUtils.logError(
                    "isContractLoaded: not loaded. " +
                            "position=${contractDetails.position}, " +
                            "formattedPosition=${contractDetails.formattedPosition}, " +
                            "independentPosition=${contractDetails.independentPosition}, " +
                            "formattedIndependentPosition=${contractDetails.formattedIndependentPosition}"
                )
            }
            return hasPosition
        }

        override fun onDataChanged() {
            owner.getFragment()?.onDataModelChanged()
        }
    }

    class AltContractController(contract: String, val owner: SwapOrderSubscription, account: Account?) : SwapContractController(contract, account) {
        /**
         * After the base check, the sell side requires a fund and the buy side requires a stock.
         */
        override fun validateRecord(recordData: ContractDetails, orderRules: OrderRulesResponse?): String? {
            var message = super.validateRecord(recordData, orderRules)
            if (!StringUtils.isEmpty(message)) return message
            message = if (owner.isSellSide && !SecType.isFund(recordData.secType()))
                ResourceStrings.getString(StringIds.swap_fund_required)
            else if (!owner.isSellSide && !SecType.isStock(recordData.secType()))
                ResourceStrings.getString(StringIds.swap_stock_required)
            else null
            return message
        }

        override fun onDataChanged() {
            // Any data change in the alternate contract also refreshes the bound sheet.
            owner.getFragment()?.onDataModelChanged()
        }
    }
}
