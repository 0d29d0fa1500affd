/*
 * Shows one order in a bottom sheet with modify, cancel and exit-strategy actions, and keeps the
 * sheet in step with later order updates. The host passes the row, contract data and exit-tool
 * flag through initOrder, which may run before or after the view exists, so the values are stored
 * in fields and applied again in onCreateViewGuarded. Cancel opens dialog 12 through the SSO
 * launcher, and cancelOrder runs an OrderCancelAction that reports back through cancelStarted and
 * cancelOrderProcessor. updateOrder either rebinds the row or, once the order is cancelled or
 * filled outside an open tradable session, dismisses the sheet and removes dialog 12 if it is
 * flagged active.
 */
package cylerel.activity.contractdetails

import account.AllocationDataHolder

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import cylerel.activity.base.BaseActivity
import cylerel.activity.contractdetails2.ContractDetailsActivity2
import cylerel.activity.futuredelivery.DeliveryIntentActivity
import cylerel.activity.orders.ExitStrategyActivity
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.RoRwSwitchLogic
import cylerel.shared.activity.orders.BaseOrderEditFragment
import cylerel.shared.activity.orders.ManualCancelTimeDialog
import cylerel.shared.activity.orders.OrderCancelAction
import cylerel.shared.activity.orders.OrderUtils
import cylerel.shared.ui.AlertDialogFragment
import cylerel.shared.ui.ProgressDialogFragment
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.RequestCodes

import holders.ContractOrderViewHolder

import orders.OrderCallback
import orders.OrderQueryRequest
import orders.OrderStatuses

import app.orders.OrderRow

import contractdetails.ContractDetailsData

import strings.ResourceStrings

import util.StringUtils

import utils.TradingSessions

class ContractDetailsOrderBottomSheet : TwsBottomSheetDialogFragment(), OrderCancelAction.Listener {

    private var m_orderRow: OrderRow? = null
    private var m_contractOrderViewHolder: ContractOrderViewHolder? = null
    private var m_progressDialog: ProgressDialogFragment? = null
    private var m_exitStrategy: LinearLayout? = null
    /**
     * Nullable so that "not set yet" differs from false; onCreateViewGuarded applies it when
     * initOrder ran before the view existed.
     */
    private var m_showExitTool: Boolean? = null
    private var m_cdData : ContractDetailsData? = null
    /**
     * Records that dialog 12 was opened from this sheet, so updateOrder knows to remove it when it
     * dismisses the sheet.
     */
    private var m_confirmCancelOrderDialogActive = false

    /**
     * Before the view exists the holder and exit view are null, so only the fields are stored and
     * onCreateViewGuarded binds them later; both branches store showExitTool, but only the
     * attached case also sets visibility.
     */
    fun initOrder(orderRow: OrderRow, cdData : ContractDetailsData, showExitTool: Boolean) {
        m_orderRow = orderRow
        m_contractOrderViewHolder?.bind(orderRow)
        m_cdData = cdData
        m_exitStrategy?.let {
            m_showExitTool = showExitTool
            BaseUIUtil.setVisible(it, showExitTool)
        } ?: run {
            m_showExitTool = showExitTool
        }
    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun loggerName(): String {
        return "ContractDetailsOrderBottomSheet"
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.cd_order_bottom_sheet, null)
        m_contractOrderViewHolder = ContractOrderViewHolder(view.findViewById(R.id.order_row), false)
        val modifyOrder = view.findViewById<LinearLayout>(R.id.modify_order)
        val cancelOrder = view.findViewById<LinearLayout>(R.id.cancel_order)
        m_exitStrategy = view.findViewById(R.id.exit_strategy)

        // Binds a row given by an earlier initOrder; orders with a valid side relabel both buttons
        // with the intent texts.
        m_orderRow?.let { orderRow ->
            m_contractOrderViewHolder?.bind(orderRow)
            orderRow.order?.let { order ->
                if (order.isValidSide) {
                    modifyOrder.findViewById<TextView>(R.id.modify_text).setText(R.string.MODIFY_INTENT)
                    cancelOrder.findViewById<TextView>(R.id.cancel_text).setText(R.string.CANCEL_INTENT)
                }
            }
        }
        // Modify path: a valid-side order goes to delivery-intent handling, and any other order
        // opens the order editor only if its status is modifiable.
        modifyOrder.setOnClickListener {
            m_orderRow?.also { orderRow ->
                val orderInfo = orderRow.order
                if (orderInfo == null) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Record is null")
                    return@setOnClickListener
                }
                val activity: FragmentActivity? = activity
                if (activity == null) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Activity is null")
                    return@setOnClickListener
                }
                if (StringUtils.isEmpty(orderInfo.conidex)) {
                    logger().err("modifyOrder.setOnClickListener Click on order without conidExch: $orderInfo")
                    Toast.makeText(activity, R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                } else {
                    // takeIf yields null for an invalid side, which sends control to the outer
                    // run; a ContractDetailsActivity2 host handles the intent itself, a
                    // ContractDetailsView host opens DeliveryIntentActivity, and any other host
                    // does nothing.
                    orderInfo.takeIf { it.isValidSide }?.also {
                        (activity as? ContractDetailsActivity2)?.apply {
                            onDeliveryIntent()
                        } ?: run {
                            if (activity is ContractDetailsView) {
                                ContractDetailsActUtils.openActivityForRecord(
                                    activity,
                                    m_cdData?.record(),
                                    m_cdData,
                                    DeliveryIntentActivity::class.java,
                                    null
                                )
                            }
                        }
                    } ?: run {
                        if (OrderStatuses.isModifiable(orderInfo.orderStatus)) {
                            val startIntent = BaseOrderEditFragment.getStartIntent(
                                activity,
                                orderInfo,
                                true,
                                null
                            )

                            activity()?.roRwSwitchLogic()?.launchIntent(startIntent)
                        }
                    }
                }
            }
            // Runs after the toast or launch and when there is no row; the early returns for a
            // null order or a null activity skip it and leave the sheet open.
            dismiss()
        }

        cancelOrder.setOnClickListener {
            activity?.also { activity ->
                m_orderRow?.also {
                    // The flag is set before the dialog is shown so that updateOrder can remove
                    // dialog 12 if the order finishes while the dialog is open.
                    RoRwSwitchLogic.launchWithSso(activity, null) { context ->
                        // 12 is the id of the cancel order confirmation dialog
                        confirmCancelOrderDialogActive(true)
                        (context as Activity).showDialog(12)
                    }
                }

            }
        }
        // m_exitStrategy was just assigned from findViewById, so the !! here and below needs the
        // layout to contain exit_strategy.
        m_showExitTool?.also { BaseUIUtil.setVisible(m_exitStrategy!!, it) }
        // Passes the row's marketFlag as the side, plus the order id and contract data, to
        // ExitStrategyActivity, which is started for a result under EXIT_STRATEGY_ORDER; the sheet
        // is dismissed as soon as launchWithSso is called.
        m_exitStrategy!!.setOnClickListener {
            activity?.also { activity ->
                m_orderRow?.also { orderRow ->
                    RoRwSwitchLogic.launchWithSso(activity, null) { context ->
                        val side = orderRow.marketFlag
                        val intent: Intent = ExitStrategyActivity.createIntent(context as Context, side)
                        intent.putExtra("cylerel.act.order.orderId", orderId())
                        intent.putExtra("cylerel.contractdetails.data", m_cdData)
                        (context as Activity).startActivityForResult(intent, RequestCodes.EXIT_STRATEGY_ORDER)
                    }
                    dismiss()
                }
            }
        }
        return view
    }

    override fun cancelIsAllowed(): Boolean {
        // Cancelling is allowed only while the row's type is an active status; m_orderRow must
        // already be set.
        return OrderStatuses.isActive(m_orderRow!!.type)
    }

    /**
     * The account is looked up by the row's exchange field, and the confirmation flag is cleared
     * once the cancel has been issued.
     */
    fun cancelOrder() {
        val cancelAction = OrderCancelAction(this)
        cancelAction.cancel(AllocationDataHolder.findAccount(m_orderRow!!.exchange))
        confirmCancelOrderDialogActive(false)
    }

    /**
     * The progress dialog is added to this fragment's child manager under PROGRESS_TAG, which lets
     * onAttach find it again after recreation.
     */
    override fun cancelStarted() {
        activity?.also { _ ->
            m_progressDialog = ProgressDialogFragment()
            m_progressDialog!!.init(false, null)
            m_progressDialog!!.show(childFragmentManager, PROGRESS_TAG)
        } ?: run {
            logger().err(".cancelStarted can't show progress dialog due fragment is not attached")
        }
    }

    override fun cancelOrderProcessor(): OrderCallback {
        return object : OrderCallback {
            /**
             * Success path: hides the progress dialog if it is still added and shows any
             * portfolioValue text as an alert. The alert goes to the activity's fragment manager,
             * so it outlives this sheet, and the cast needs an AppCompatActivity host.
             */
            override fun onOrderUpdate(request: OrderQueryRequest?) {
                m_progressDialog?.apply {
                    if (isAdded()) {
                        m_progressDialog?.dismiss()
                    }
                }
                if (activity != null && StringUtils.isNotEmpty(request?.portfolioValue)) {
                    val dlg = AlertDialogFragment()
                    dlg.setArguments(
                        AlertDialogFragment.createFragmentBundle(
                            0, null,
                            request!!.portfolioValue, ResourceStrings.getString(R.string.OK), null
                        )
                    )
                    dlg.show(((activity as AppCompatActivity).supportFragmentManager), ALERT_TAG)
                }
                dismiss()
            }

            /**
             * Failure path, which mirrors onOrderUpdate but shows the error text and dismisses the
             * progress dialog unconditionally.
             */
            override fun onError(error: String?) {
                m_progressDialog?.dismiss()
                if (activity != null && StringUtils.isNotEmpty(error)) {
                    val dlg = AlertDialogFragment()
                    dlg.setArguments(
                        AlertDialogFragment.createFragmentBundle(
                            0, null,
                            error, ResourceStrings.getString(R.string.OK), null
                        )
                    )
                    dlg.show(((activity as AppCompatActivity).supportFragmentManager), ALERT_TAG)
                }
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Restores the progress dialog reference after recreation, so the order callbacks can
        // still dismiss it.
        m_progressDialog =
            childFragmentManager.findFragmentByTag(PROGRESS_TAG) as ProgressDialogFragment?


        (activity()?.supportFragmentManager?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?)?.let {
            OrderCancelAction(this).attachDialog(it)
        }
    }

    /**
     * Returns null when the host is not a BaseActivity, so callers such as the modify path
     * silently skip the launch.
     */
    override fun activity(): BaseActivity<out BaseSubscription>? {
        return activity as? BaseActivity<out BaseSubscription>
    }

    override fun orderId(): Long {
        // Throws if no row has been set yet.
        return m_orderRow!!.orderId()
    }

    fun confirmCancelOrderDialogActive(active : Boolean) {
        m_confirmCancelOrderDialogActive = active
    }

    /**
     * Rebinds when the session is open and tradable, or when the type is neither "Cancelled" nor
     * "Filled". For example, a "Filled" order during a closed session dismisses the sheet. That
     * step is skipped after state is saved, since the fragment manager does not allow a plain
     * dismiss then.
     */
    fun updateOrder(orderRow: OrderRow) {
        val currentSession = TradingSessions.currentSession
        if (currentSession.isOpen && currentSession.canTrade() || orderRow.type != "Cancelled" && orderRow.type != "Filled") {
            m_orderRow = orderRow
            m_contractOrderViewHolder?.bind(orderRow)
        } else {
            if (!isStateSaved){
                dismiss()
                if (m_confirmCancelOrderDialogActive) {
                    activity?.removeDialog(12)
                    confirmCancelOrderDialogActive(false)
                }
            }
        }
    }

    companion object {
        const val TAG: String = "ORDER_SHEET"
    }
}

/**
 * File-private tags shared by cancelStarted and onAttach, so both address the same progress
 * dialog.
 */
private const val PROGRESS_TAG = "PROGRESS"
private const val ALERT_TAG = "ALERT"
