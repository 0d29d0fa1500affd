/*
 * Controls the one-cancels-another row of the order entry screen. The row starts hidden and
 * applyOrderRules decides its visibility on every refresh. It is shown only when the shared
 * pending flag is set, preview is not supported, the holder's security type is allowed, the order
 * is new and overnight trading is not supported. Its button stages the current order as the
 * group's parent in the OcaGroupManager singleton. addOrder adds children to that parent, and
 * getStagedOrderKeys reads them back. pendingFlag and the group manager are shared by every
 * instance.
 */
package cylerel.shared.activity.orders

import android.view.View
import app.broker.AppServices
import app.contract.SecType
import contractdetails.ContractDetailsData
import cylerel.shared.persistent.OrderEntryIntro
import cylerel.shared.util.BaseUIUtil
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import orderrules.OrderRulesData
import orders.OcaGroupManager
import orders.OrderDetails
import orders.OrderGroupMember
import orders.OrderRulesResponse
import resources.ViewIds
import utils.JsonUtils
import utils.TaggedLogger

class OneCancelsAnotherController(
    private val rowView: View,
    private val orderEditProvider: OrderEntryCallbacks,
    private val dataHolder: BaseOrderEntryDataHolder?
) : BaseOrderEntryController(rowView, orderEditProvider.activity) {

    private val badgeViews: List<View?> = listOf<View?>(rowView.findViewById<View?>(ViewIds.oca_new_badge))
    private var orderRules: OrderRulesResponse? = null

    private val ocaButton: View? = rowView.findViewById<View?>(ViewIds.oca_button)

    private var allowedSecTypes: Array<String>? = null

    init {
        // Kept hidden until the first refresh runs applyOrderRules.
        rowView.setVisibility(View.GONE)
        if (ocaButton != null) {
            ocaButton.setOnClickListener { stageOcaOrder() }
        }
    }

    override fun onUpdate(data: Any?) {
        refresh()
    }

    private fun getOrderRules(): OrderRulesResponse? {
        // The data holder's rules take precedence. The stored field is only used without a holder
        // and then returns whatever setOrderRules last stored.
        return if (dataHolder != null) dataHolder.rulesResponse else orderRules
    }

    override fun refresh() {
        val response = getOrderRules()
        setOrderRules(response)
        for (view in badgeViews) {
            // The badge follows the intro's own state, independent of whether the row is visible.
            BaseUIUtil.setViewVisible(view, OrderEntryIntro.OCA.badgeCanBeShown())
        }
    }

    private fun setOrderRules(response: OrderRulesResponse?) {
        orderRules = response
        applyOrderRules(response)
    }

    fun applyOrderRules(response: OrderRulesResponse?) {
        response?.rawJson?.let { Objects.requireNonNull(JsonUtils.fromJson(it, OrderRulesData::class.java)) }
        // Allowed types exist only while the shared flag is set. Otherwise the list is empty,
        // contains is false and the row stays hidden.
        val ocaSecTypes = if (pendingFlag.get()) allowedSecTypeKeys else (listOf<String>())
        allowedSecTypes = ocaSecTypes.toTypedArray<String>()
        var canBeShown = false
        var ocaApplicable = false
        // Without a holder nothing is checked or notified. With preview supported, the row is
        // hidden and the holder is told false.
        if (dataHolder != null && orderEditProvider.supportsPreview().not()) {
            val secType = dataHolder.getAccountData()
            val allowedTypes = ocaSecTypes.map { SecType.fromCode(it) }
            val contains = allowedTypes.contains(secType)
            if (ocaSecTypes.isNotEmpty() && logger.extLogEnabled()) {
                logger.log(".checkOneCancelsAnotherVisibility secType: $secType, allowed ocaSecTypes: $ocaSecTypes, canBeShown: $contains")
            }
            if (contains && dataHolder.isNewOrder()) {
                ocaApplicable = true
                // An overnight-capable order still counts as applicable, so the holder is told
                // true even though the row stays hidden.
                canBeShown = !dataHolder.isOvernightSupported()
            }
        }
        BaseUIUtil.setViewVisible(rowView, canBeShown)
        dataHolder?.onVisibilityChanged(canBeShown || ocaApplicable)
    }

    fun stageOcaOrder() {
        // The intro is closed and its badge hidden before staging, so they are not shown again.
        OrderEntryIntro.OCA.close()
        OrderEntryIntro.OCA.hideNewBadge()

        val activity = orderEditProvider.activity
        if (activity != null) {
            val orderDetails = dataHolder?.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE)
            // Without a holder or its parcel, nothing is staged and no permissions are requested.
            if (orderDetails != null) {
                val orderGroupMember = OrderGroupMember.newParent(
                    orderEditProvider.localOrderId(), createRecordSnapshot(), orderDetails
                )
                // The current order becomes the group's parent; addOrder later adds children to
                // it.
                OcaGroupManager.getInstance().parentOrder = orderGroupMember
                // Requests use the sec types from the most recent applyOrderRules, which are empty
                // while the flag is unset.
                AppServices.requestPermissions(activity, allowedSecTypes)
            }
        }
    }

    private fun createRecordSnapshot(): ContractDetailsData {
        return ContractDetailsData.createFromRecord(orderEditProvider.getRecordOrSnapshot())
    }

    fun getStagedOrderKeys(): MutableList<OrderDetails> {
        val stagedOrders = OcaGroupManager.getInstance().getChildOrders()
        // Only the order details of each staged child are returned, in the manager's order.
        val result = ArrayList<OrderDetails>(stagedOrders.size)
        for (child in stagedOrders) {
            result.add(child.order)
        }
        return result
    }

    fun addOrder(createOrderRequest: OrderDetails) {
        val dataParcelable = dataHolder?.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE)
        // Without a data holder the child is not added.
        if (dataParcelable != null) {
            val orderMember = OrderGroupMember.newChild(
                orderEditProvider.localOrderId(), createRecordSnapshot(), dataParcelable, createOrderRequest
            )

            OcaGroupManager.getInstance().addChildOrder(orderMember)
        }
    }

    companion object Statics {
        /**
         * Held in the companion, so a change through sharedFlag affects every controller on its
         * next applyOrderRules.
         */
        private val pendingFlag = AtomicBoolean()

        @JvmStatic
        val sharedFlag: AtomicBoolean
            get() = pendingFlag

        /**
         * The four codes allowed for grouping: stock, futures, options and futures options.
         */
        val allowedSecTypeKeys: List<String> = listOf(SecType.STOCK.code, SecType.FUTURES.code, SecType.OPTIONS.code, SecType.FUTURES_OPTIONS.code)
    }

    private val logger = TaggedLogger("OneCancelsAnotherController")
}
