/*
 * Shows a bottom sheet for an order the screen cannot handle directly. newInstance packs an order
 * record into a parcelable argument. onCreateViewGuarded creates the sheet's subscription and
 * inflates the layout. onViewCreated then reads the argument, stores it in the subscription and
 * fills the title, message and buttons from the order status. Cancelling goes through
 * OrderCancelAction, which calls back into orderId, allocationId, cancelIsAllowed and
 * cancelOrderProcessor; these read the subscription's data first and fall back to the arguments.
 * Most lifecycle callbacks forward to m_logic after the superclass call.
 */
package cylerel.impact.transactionhistory

import account.AllocationDataHolder
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.contract.ConidExchange
import contractdetails.ContractDetailsHolder
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.base.AsyncActivityHost
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.FragmentLifecycleLogic
import cylerel.app.R
import cylerel.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.RoRwSwitchLogic
import cylerel.shared.activity.orders.OrderCancelAction
import cylerel.shared.ui.AlertDialogFragment
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil
import orders.OrderCallback
import orders.OrderQueryRequest
import orders.OrderRecord2
import orders.OrderStatuses
import strings.ResourceStrings
import subscriptions.UnsupportedOrderSubscription
import impact.ui.ImpactOrderViewHolder
import util.StringUtils

/**
 * It implements OrderCancelAction.Listener so the cancel action can ask this sheet for the order,
 * its permission to cancel and the callback that handles the result.
 */
class UnsupportedOrderBottomSheetFragment : TwsBottomSheetDialogFragment, ActivityFeatures, OrderCancelAction.Listener {
    constructor() { }

    override fun getFragment(): Fragment {
        return this
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    /**
     * The subscription is created before inflation, so it already exists when onViewCreated stores
     * the order data in it.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        getSubscription()
        val sheet: View = inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        m_content = sheet
        return sheet
    }

    /**
     * Lookups resolve against the inflated sheet; m_content is lateinit, so a call before
     * onCreateViewGuarded throws UninitializedPropertyAccessException.
     */
    override fun findViewById(id: Int): View? {
        return m_content.findViewById(id)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.onAttach()
    }

    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }

    /**
     * The key is built once and cached until onDestroy. With an attached activity it chains to the
     * host's key, and the cast requires the activity to implement AsyncActivityHost. Without an
     * activity it uses TAG alone, and that parentless key stays in place even after a later
     * attach.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (this.m_subscriptionKey == null) {
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                val parentKey = (activity as AsyncActivityHost).createSubscriptionKey()
                this.m_subscriptionKey = BaseSubscription.SubscriptionKey(TAG, parentKey)
            } else {
                this.m_subscriptionKey = BaseSubscription.SubscriptionKey(TAG)
            }
        }
        return this.m_subscriptionKey as BaseSubscription.SubscriptionKey
    }

    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    /**
     * The subscription is created lazily with subscriptionKey() and reused until onDestroy clears
     * it.
     */
    override fun getSubscription(): UnsupportedOrderSubscription {
        if (this.m_subscription == null) {
            this.m_subscription = UnsupportedOrderSubscription(subscriptionKey())
        }
        return this.m_subscription as UnsupportedOrderSubscription
    }

    /**
     * Unlike getSubscription, this never creates one, so it returns null before the first
     * getSubscription call or after onDestroy.
     */
    fun locateSubscription(): BaseSubscription? {
        return this.m_subscription
    }

    /**
     * Searches the parent's children for a subscription with an equal key; the last match wins. A
     * match is adopted in place of this sheet's own subscription, so existing state is reused. If
     * nothing matches, the sheet's own subscription is registered with the parent. The cast
     * assumes any matching child is an UnsupportedOrderSubscription.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key: BaseSubscription.SubscriptionKey = subscriptionKey()
        var subscription: UnsupportedOrderSubscription? = null
        val iterator: Iterator<BaseSubscription> = (parentSubscription.getChildSubscriptions() as List<BaseSubscription>).iterator()
        while (iterator.hasNext()) {
            val childSubscription: BaseSubscription = iterator.next()
            if (childSubscription.key() == key) {
                subscription = childSubscription as UnsupportedOrderSubscription
            }
        }
        if (subscription == null) parentSubscription.addSubscription(getSubscription()) else this.m_subscription = subscription
    }

    /**
     * Both caches are cleared so a later use builds a fresh key and subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.m_subscriptionKey = null
        this.m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument is required: newInstance always sets it, and `!!` throws if it is missing.
        val orderData: UnsupportedOrderData = requireArguments().getParcelable<UnsupportedOrderData>("impact.unsupported.order.data")!!
        getSubscription().setOrderData(orderData)
        m_title = m_content.findViewById(R.id.uo_title)
        m_subtitle = m_content.findViewById(R.id.uo_subtitle)
        m_message = m_content.findViewById(R.id.uo_message)
        m_openIBKRMobilePrimary = m_content.findViewById(R.id.uo_open_ibkr_primary)
        m_openIBKRMobileSecondary = m_content.findViewById(R.id.uo_open_ibkr_secondary)
        m_cancelOrder = m_content.findViewById(R.id.uo_cancel_order)
        m_title.setText(orderData.getTitle())
        m_subtitle.setText(orderData.getSubtitle())
        val active: Boolean = OrderStatuses.isActive(orderData.getStatus())
        // Active orders get the order message. An inactive order whose status is exactly "Filled"
        // gets the trade message. Any other status gets the finished-order message.
        val msgId: Int = if (active) R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE else if ("Filled" == orderData.getStatus()) R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE else R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE
        val contractDescription: CharSequence = ContractDetailsHolder.getDescription(ConidExchange(orderData.getConidEx()), orderData.getSecType(), orderData.getSymbol(), orderData.getDesc1(), orderData.getDesc2(), orderData.getDesc4(), orderData.isEventTrading())
        m_message.setText(ResourceStrings.getString(msgId, contractDescription))
        m_openIBKRMobilePrimary.setText(ImpactBaseUnsupportedBottomSheetDialog.openATWSText())
        // The primary and secondary buttons do the same thing: open the external app or the store,
        // then dismiss the sheet.
        m_openIBKRMobilePrimary.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(getActivity())
                dismissAllowingStateLoss()
            }
        })
        m_openIBKRMobileSecondary.setText(ImpactBaseUnsupportedBottomSheetDialog.openATWSText())
        m_openIBKRMobileSecondary.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(getActivity())
                dismissAllowingStateLoss()
            }
        })
        m_cancelOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    // The cancel runs inside the launchForActivity callback. If this sheet is
                    // still added, it dismisses itself. Otherwise it looks for a sheet tagged TAG
                    // in the child fragment manager of the activity's first fragment and dismisses
                    // that.
                    RoRwSwitchLogic.launchForActivity(activity) { context ->
                        OrderCancelAction(this@UnsupportedOrderBottomSheetFragment).cancel(AllocationDataHolder.findAccount(allocationId()))
                        // remove only already added to UI Fragment
                        if (isAdded) {
                            dismissAllowingStateLoss()
                        } else if (context is FragmentActivity) {
                            val fragments: List<Fragment> = context.supportFragmentManager.getFragments()
                            if (fragments.size > 0) {
                                val f = fragments[0]
                                val fragment = f.getChildFragmentManager().findFragmentByTag(TAG)
                                if (fragment != null) {
                                    (fragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
                                }
                            }
                        }
                    }
                } else logger().err(" m_cancelOrder.clickListener can't cancel order. Activity is null")
            }
        })
        // At most one open button shows: primary for inactive orders, secondary for active ones,
        // and each only when hasParentATWSPackage() is true. Cancel shows only for active orders.
        BaseUIUtil.setVisibleIf(!active && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage(), m_openIBKRMobilePrimary)
        BaseUIUtil.setVisibleIf(active && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage(), m_openIBKRMobileSecondary)
        BaseUIUtil.setVisibleIf(active, m_cancelOrder)
    }

    /**
     * Subscription data takes priority. If the subscription exists but holds no order data, `!!`
     * throws. With no subscription it reads the arguments, and returns null if those are absent
     * too.
     */
    override fun orderId(): Long? {
        if (m_subscription != null) return m_subscription!!.getOrderData()!!.getOrderId()
        val data: UnsupportedOrderData? = arguments?.getParcelable("impact.unsupported.order.data")
        return if (data != null) data.getOrderId() else null
    }

    /**
     * Uses the same subscription-then-arguments order as orderId; cancelling passes this value to
     * AllocationDataHolder.findAccount.
     */
    private fun allocationId(): String? {
        if (m_subscription != null) return m_subscription!!.getOrderData()!!.getAllocationId()
        val data: UnsupportedOrderData? = arguments?.getParcelable("impact.unsupported.order.data")
        return if (data != null) data.getAllocationId() else null
    }

    /**
     * Returns false when neither the subscription nor the arguments carry order data.
     */
    override fun cancelIsAllowed(): Boolean {
        if (this.m_subscription != null) return OrderStatuses.isActive(this.m_subscription!!.getOrderData()!!.getStatus())
        val data: UnsupportedOrderData? = arguments?.getParcelable("impact.unsupported.order.data")
        return if (data != null) OrderStatuses.isActive(data.getStatus()) else false
    }

    override fun cancelStarted() {}
    /**
     * Each call builds a new callback. Both outcomes may show an alert and then dismiss the sheet
     * if it is still added.
     */
    override fun cancelOrderProcessor(): OrderCallback {
        return object : OrderCallback {
            override fun onOrderUpdate(request: OrderQueryRequest?) {
                // The portfolio-value alert needs an attached activity, no saved state and a non-empty value. The
                // sheet is dismissed either way.
                if (activity != null && !isStateSaved && StringUtils.isNotEmpty(request?.getPortfolioValue())) AlertDialogFragment().also({ dialog ->
                    dialog.setArguments(AlertDialogFragment.createFragmentBundle(0, null, request!!.getPortfolioValue(), ResourceStrings.getString(R.string.OK), null))
                    // The cast requires the host activity to be an AppCompatActivity.
                    dialog.show((getActivity() as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                })
                if (isAdded) dismissAllowingStateLoss()
            }

            override fun onError(error: String?) {
                // The error alert is shown only for a non-empty message with an activity present and no saved state.
                // The sheet is dismissed regardless.
                if (getActivity() != null && !isStateSaved && StringUtils.isNotEmpty(error)) AlertDialogFragment().also({ dialog ->
                    dialog.setArguments(AlertDialogFragment.createFragmentBundle(0, null, error, ResourceStrings.getString(R.string.OK), null))
                    dialog.show((getActivity() as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                })
                if (isAdded) dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The remaining interface members supply no callback, listener or dialog handling.
     */
    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun onResultCancel() {}
    override fun activity(): BaseActivity<*>? {
        // The `as?` cast gives null when the host is not a BaseActivity.
        return getActivity() as? BaseActivity<*>
    }

    private lateinit var m_content: View
    private lateinit var m_message: TextView
    private lateinit var m_openIBKRMobilePrimary: Button
    private lateinit var m_openIBKRMobileSecondary: Button
    private lateinit var m_cancelOrder: Button
    private var m_subscription: UnsupportedOrderSubscription? = null
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    /**
     * Assigned once in the init block and shared by every forwarded lifecycle callback.
     */
    private val m_logic: FragmentLifecycleLogic

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using
         * an order record.
         *
         * @param orderDataRecord record initializing the object.
         * @return A new instance of fragment [UnsupportedOrderBottomSheetFragment].
         */
        @JvmStatic
        fun newInstance(orderDataRecord: OrderRecord2): UnsupportedOrderBottomSheetFragment {
            val dialog = UnsupportedOrderBottomSheetFragment()
            val args = Bundle()
            // The record key is cast to Number and widened to Long. The order time string is
            // parsed with ImpactOrderViewHolder.orderTimestampFormat and converted with getTime,
            // so an unparseable time makes this call throw.
            val supportedOrderData = UnsupportedOrderData.creator.create((orderDataRecord.getKey() as Number).toLong(),
                    orderDataRecord.getConidex(),
                    orderDataRecord.getSecurityType(),
                    orderDataRecord.getSymbol(),
                    orderDataRecord.getDescription1(),
                    orderDataRecord.getDescription2(),
                    orderDataRecord.getDescription4(),
                    orderDataRecord.getAccount(),
                    orderDataRecord.getCompany(),
                    ImpactOrderViewHolder.orderTimestampFormat.parse(orderDataRecord.getOrderTime()).getTime(),
                    orderDataRecord.getOrderStatus(),
                    orderDataRecord.isEventTrading())
            // This key string must match the one read in onViewCreated, orderId, allocationId and
            // cancelIsAllowed.
            args.putParcelable("impact.unsupported.order.data", supportedOrderData)
            dialog.setArguments(args)
            return dialog
        }

        /**
         * TAG is used in three places: as the fragment tag in show, as the subscription key name,
         * and for the lookup in the cancel path.
         */
        private const val TAG: String = "ImpactSwapBottomSheetDialogFragment"
    }
    /**
     * Tag for the alert dialogs shown by the cancel callback.
     */
    private val ALERT_TAG: String = "ALERT"
    init {
        // The lifecycle helper is given this fragment; the callbacks above call it after their
        // superclass calls.
        m_logic = FragmentLifecycleLogic(this)
    }
}
