/*
 * Connects an order ticket flow to OrderEntryController and a presenter built on
 * BaseOrderSubscriptionLogic, keeping the ticket's inputs in public fields that are read when an
 * order is built. Preview data flows from the presenter through the controller's callbacks into
 * orderPreviewData and on to the preview fragment. Order requests are built by buildOrder from
 * orderData and the controller's side. Submission stores the id and hands the result to the
 * preview fragment through a deferred action state.
 */
package orders.ticket

import android.app.Activity
import android.view.View

import account.Account

import control.Control
import control.Record

import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import cylerel.shared.activity.orders.BaseOrderSubscriptionLogic
import cylerel.shared.activity.orders.OrderBaseActivity
import cylerel.shared.activity.orders.OrderDataParcelable
import cylerel.shared.activity.orders.OrderEditProvider
import cylerel.shared.activity.orders.OrderEntryController
import cylerel.shared.activity.orders.OrderEntryViewListener
import cylerel.shared.orders.preview.OrderPreviewBottomSheetDialogFragment

import java.util.concurrent.atomic.AtomicBoolean

import margin.MarginInfo

import orders.OrderDetails
import orders.OrderRulesResponse

import pb.OrderPreviewMessages

import util.StringUtils

class OrderTicketSubscription(
    subscriptionKey: BaseSubscription.SubscriptionKey?,
    record: Record,
    defaultChar: Char
): OrderBaseActivity(subscriptionKey), OrderEntryViewListener {
    private val orderController: OrderEntryController
    private val orderPresenter: BaseOrderSubscriptionLogic

    var symbol: String? = null
    var exchange: String? = null
    var side: Char? = null
    var swapTarget: String? = null
    var outsideRth: Boolean = false
    var orderRules: OrderRulesResponse? = null
    var orderData: OrderDataParcelable? = null
    var orderPreviewData: OrderPreviewMessages.OrderPreviewData? = null
    var orderId: Long? = null
    var orderReference: String? = null
    var marginInfo: MarginInfo? = null
    val submitting = AtomicBoolean(false)

    /**
     * The controller is created first and given the record and default side before the presenter
     * wraps it, so the presenter starts from a configured controller.
     */
    init {
        orderController = OrderEntryController(this, this, createCallbacks())
        orderController.setRecord(record)
        orderController.setSide(defaultChar)
        orderPresenter = OrderTicketPresenter(orderController)
    }

    class OrderTicketPresenter(controller: OrderEntryController): BaseOrderSubscriptionLogic(
        controller
    ) {
        /**
         * Passes preview data straight on to view instead of processing it here.
         */
        override fun handlePreviewData(data: OrderPreviewMessages.OrderPreviewData?) {
            view.onOrderPreviewData(data)
        }

    }

    private fun createCallbacks(): OrderEditProvider {
        return object : OrderEditProvider {
            override fun getActivity(): Activity = this@OrderTicketSubscription.activity()

            override fun findViewById(id: Int): View? = null

            override fun onOrderSubmitted(orderId: Long?) {
                // do nothing here
            }

            override fun orderRequestFailed(message: String?) {
                // do nothing here
            }

            override fun processOrderRules(rules: OrderRulesResponse?, side: Char) {
                // do nothing here
            }

            /**
             * Stores the data before notifying the fragment so onOrderPreview can read it from
             * orderPreviewData; with no fragment the data is only stored.
             */
            override fun onOrderPreviewData(orderPreviewData: OrderPreviewMessages.OrderPreviewData?) {
                this@OrderTicketSubscription.orderPreviewData = orderPreviewData
                this@OrderTicketSubscription.orderPreviewFragment()?.onOrderPreview()
            }

            /**
             * Ignores io and showMdp; every request is built from the current fields by
             * buildOrder.
             */
            override fun createOrderRequest(io: Boolean, showMdp: Boolean): OrderDetails {
                return buildOrder()
            }

            override fun updateMainOrderFromOrderData() {
                // do nothing here
            }
        }
    }

    override fun onClear() {
        orderPresenter.refreshInitialState()
    }

    override fun currentAccount(): Account {
        return Control.getInstance().selectedAccount
    }

    override fun onRefresh() {
        orderPresenter.requestInitialRules()
    }

    override fun requestOrderPreviewData(
        order_01: Long?,
        order_02: Long?,
        requestWhatIf: Boolean
    ) {
        // do nothing here
    }

    override fun refreshView() {
        // do nothing here
    }

    override fun getCurrentRecord(): Record? {
        return orderPresenter.record
    }

    override fun supportsCqeRequest(): Boolean {
        return true
    }

    override fun submitOrder(orderId: Long?, order_02: Long?) {
        // A null id is stored as -1, and the callback applies the same fallback.
        this@OrderTicketSubscription.orderId = orderId ?: -1L

        OrderDoneCallback(orderId).startAction()
    }

    override fun orderPreviewFragment(): OrderPreviewBottomSheetDialogFragment? {
        // Returns null when the base fragment is absent or of another type.
        return super.orderPreviewFragment() as? OrderPreviewBottomSheetDialogFragment
    }

    /**
     * Creates an OrderDetails object from currently entered values.
     */
    fun buildOrder(): OrderDetails {
        // orderData must be set before this runs, or the !! throws; on the non-swap path the
        // controller must also have a side. The swap path ignores the side and outsideRth.
        val od: OrderDetails = if (hasSwapTarget()) {
            OrderFactory.createSwapOrder(orderData!!, symbol, swapTarget)
        } else {
            OrderFactory.createOrder(
                orderData!!,
                symbol,
                orderController.getSide()!!,
                outsideRth
            )
        }
        // orderReference is copied onto faGroup for both kinds of order.
        od.faGroup = orderReference
        return od
    }

    fun hasSwapTarget(): Boolean {
        return StringUtils.isNotEmpty(swapTarget)
    }

    override fun clearFailedOrderState() {
        // do nothing here
    }

    override fun startPreview() {
        super.startPreview()

        // Requests the preview with the current orderData after the base class has started the
        // preview.
        orderPresenter.requestOrderPreview(orderData)
    }

    val whatIfResult: Boolean?
        get() {
            // Yields null when there is no current record or it has no contract details; otherwise
            // it is the contract details' whatIf value.
            val record = currentRecord
            if (record != null) {
                val info = record.contractDetails()
                if (info != null) {
                    return info.whatIf()
                }
            }

            return null
        }

    private inner class OrderDoneCallback(private val orderIdArg: Long?) : StatefulSubscriptionActivity.ActionState() {
        override fun performAction(activity: Activity) {
            // side here is this class's field, not the controller's side, and must be non-null
            // when the action runs or the !! throws.
            orderPreviewFragment()?.onOrderDone(symbol, orderIdArg ?: -1L, side!!)
        }
    }

    companion object {

    }

}
