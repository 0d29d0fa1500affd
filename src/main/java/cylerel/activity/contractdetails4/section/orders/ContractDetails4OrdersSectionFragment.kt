/*
 * Lists the live and recurring-investment orders for one contract in a contract details section,
 * and keeps a shared header view model and an order bottom sheet in step with them. onAttach
 * builds the section logic and the record first, because fragmentLogic() throws until then. The
 * header view model is fetched from the parent fragment when the view is created. While the
 * fragment is resumed, m_extraListener recounts orders into the header, reapplies visibility and
 * refreshes an open sheet. Tapping a row opens a recurring investment, the order edit screen, or a
 * sheet tagged "ORDER_SHEET" whose row is remembered on the subscription.
 */
package cylerel.activity.contractdetails4.section.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import app.contractdetails.orders.ContractDetails4OrderSubscription
import app.contractdetails.orders.OrderStatusRowAdapter
import app.orderfields.ExitStrategyHelper
import app.orders.OrderRow

import control.Control

import cylerel.activity.contractdetails.BottomSheetToHeaderViewModel
import cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet
import cylerel.activity.contractdetails.LiveOrdersTableAdapter
import app.broker.SubscriptionManager
import cylerel.activity.contractdetails4.ContractDetails4Tab
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import cylerel.activity.orders.OrderActionsViewModel
import cylerel.app.R
import cylerel.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import cylerel.impact.contractdetails3.sections.ContractDetails3Section
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.orders.OrderUtils
import cylerel.shared.recurringinvestment.RecurringInvestmentManager
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.ContractUtils

import orderlist.AbstractOrderPanel
import orderlist.LiveOrderRow
import orderlist.RecurringInvestmentRow

import orders.OrderTypeToken

import ordertable.BaseOrdersTableAdapter

import strings.ResourceStrings

import util.StringUtils

class ContractDetails4OrdersSectionFragment : BaseContractDetailsOrdersFragment(), ContractDetails4Tab  {

    /**
     * Assigned in onAttach. fragmentLogic() throws while this is null.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null
    private var m_sectionTitle: View? = null
    private var m_sectionDivider: View? = null
    private var m_listContainer: View? = null
    /**
     * Assigned in onCreateViewGuarded. handleVisibility and m_extraListener read it, so calling
     * them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ContractDetails3Section<*> {
        return ContractDetails4OrderSubscription(key, fragmentLogic(), fragmentLogic().getContractDetailsData())
    }

    /**
     * Registered on the orders model only between onResumeGuarded and onPauseGuarded.
     */
    private val m_extraListener =  Runnable {
        val orderSubscription = getOrCreateSubscription().ordersModel()
        val rowList = orderSubscription.rows()
        val orderList = mutableListOf<OrderRow>()
        // Only OrderRow entries that carry an order are kept, and they are used only to refresh
        // the bottom sheet.
        rowList.forEach { row ->
            if (row is OrderRow && row.order != null) orderList.add(row)
        }
        // m_record is expected to have been set in onAttach.
        val riOrders = RecurringInvestmentManager.instance().getRowsForUser(m_record!!.contractInfo().conid())
        val riOrdersSize = riOrders.size
        // Recurring rows are added to the total and special counts but not to the completed count.
        // For example, a model counting 3 orders, 1 completed and 1 special, plus 2 recurring
        // rows, gives the header 5, 1 and 3.
        m_headerViewModel.headerInfo().value = BottomSheetToHeaderViewModel.OrdersHeaderInfo(
            ContractUtils.countAllOrders(orderSubscription) + riOrdersSize,
            ContractUtils.countCompletedOrders(orderSubscription),
            ContractUtils.countSpecialOrders(orderSubscription) + riOrdersSize)
        // Runs after the header value is set, because handleVisibility reads headerInfo().
        handleVisibility()
        updateOrderBottomSheetIfNeeded(orderList)
    }

    /**
     * A null row, null contract details data or null order each logs an error and leaves the sheet
     * untouched.
     */
    private fun initSheetFromOrder(row: LiveOrderRow?, sheet: ContractDetailsOrderBottomSheet) {
        if (row == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }

        val contractDetailsData = fragLogic?.getContractDetailsData()
        if (contractDetailsData == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
            return
        }
        val order = row.order
        if (order != null) {
            val cumFill = order.cumFill
            val hasQuantityLimit = order.quantityLimit != null
            val typeToken = OrderTypeToken.findByCode(order.orderType)
            // The exit-strategy availability spec is built from the row type, whether a quantity
            // limit exists, the order type token, the record, the cumulative fill and the order's
            // own flag. Only AVAILABLE is passed on as true.
            val spec = ExitStrategyHelper.exitStrategyAvailability(
                row.type,
                hasQuantityLimit,
                typeToken,
                m_record,
                cumFill,
                order.isExitStrategyToolAvailable
            )
            // The sheet receives the row before initOrder runs.
            sheet.updateOrder(row)
            sheet.initOrder(
                row,
                contractDetailsData,
                spec.availability == OrderActionsViewModel.OrderActionAvailability.AVAILABLE
            )
        } else {
            logger().err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
        }
    }

    /**
     * Acts only when the activity is available, an order sheet exists and a row was selected.
     * Every row whose order id matches the selected row's id is pushed into the sheet as fresh
     * data.
     */
    private fun updateOrderBottomSheetIfNeeded(orderList: List<OrderRow>) {
        if (getActivityIfSafe() != null) {
            val findFragmentByTag = childFragmentManager.findFragmentByTag("ORDER_SHEET")
            val selectedOrder = (subscription as ContractDetails4OrderSubscription?)?.liveRow
            if (findFragmentByTag != null && selectedOrder != null) {
                val targetOrderId = selectedOrder.orderId()
                orderList.forEach { row ->
                    if (StringUtils.equals(row.orderId(), targetOrderId)) {
                        (findFragmentByTag as ContractDetailsOrderBottomSheet).updateOrder(row)
                    }
                }
            }
        }
    }

    override fun createOrdersAdapter(ordersModel: AbstractOrderPanel): BaseOrdersTableAdapter {
        return LiveOrdersTableAdapter(activity, ordersModel, this, OrderStatusRowAdapter(),
            R.layout.contract_details_4_order_row)
    }

    override fun getLayoutResId(): Int = R.layout.contract_details_4_orders_section

    override fun createSubscriptionKeyImpl(
        className: String,
        outerSubscriptionKey: BaseSubscription.SubscriptionKey?,
        index: Int
    ): BaseSubscription.SubscriptionKey {
        // Appending the contract's conid-exchange gives each contract its own subscription key,
        // for example className + "_" + conidExchange.
        val tag = className + "_" + fragmentLogic().getConidExchange()
        return super.createSubscriptionKeyImpl(tag, outerSubscriptionKey, index)
    }

    fun handleVisibility() {
        when {
            // With the title in the header, the section title is hidden. The list and divider are
            // hidden only when the header reports exactly one order and Control has an
            // authRetryTask. In that case the first row is handed to singleOrder, and the cast
            // assumes that row is an OrderRow.
            m_headerViewModel.isTitleInHeader() -> {
                BaseUIUtil.setVisible(m_sectionTitle, false)

                val headerData = m_headerViewModel.headerInfo().value
                val isFirstOrderShowing = headerData != null &&
                    headerData.ordersCount() == 1 && Control.getInstance().authRetryTask != null
                BaseUIUtil.setVisible(m_listContainer, !isFirstOrderShowing)
                BaseUIUtil.setVisible(m_sectionDivider, !isFirstOrderShowing)
                if (isFirstOrderShowing && !getOrCreateSubscription().ordersModel().rows().isEmpty()) {
                    m_headerViewModel.singleOrder().setValue(
                        getOrCreateSubscription().ordersModel().rows()[0] as OrderRow
                    )
                }
            }
            else -> {
                // Outside header-title mode, the title, list and divider are all shown.
                BaseUIUtil.setVisible(m_sectionTitle, true)
                BaseUIUtil.setVisible(m_listContainer, true)
                BaseUIUtil.setVisible(m_sectionDivider, true)
            }
        }
    }

    /**
     * Throws IllegalStateException if called before onAttach.
     */
    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw kotlin.IllegalStateException("Fragment logic was not initialized")
    }

    override fun loggerName(): String = "ContractDetails4OrdersSectionFragment"

    override fun onAttach(context: Context) {
        // Runs before super.onAttach, so the logic and m_record are ready for anything the base
        // class does while attaching.
        val logic = ContractDetails4SectionFragLogic(requireArguments(), this)
        m_record = logic.getContractDetailsData().record()
        fragLogic = logic
        super.onAttach(context)
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        // Dialog id 12 builds a cancel confirmation only while an order sheet exists, and marks
        // the sheet's dialog as active. Yes removes the dialog and cancels the order; No removes
        // it and clears the flag. Without a sheet, the call falls through to the base class.
        if (id == 12) {
            val orderSheet = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
            if (orderSheet != null) {
                orderSheet.confirmCancelOrderDialogActive(true)
                return BaseUIUtil.createConfirmDialog(
                    activity,
                    ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    Runnable {
                        activity.removeDialog(12)
                        orderSheet.cancelOrder()
                    },
                    Runnable {
                        activity.removeDialog(12)
                        orderSheet.confirmCancelOrderDialogActive(false)
                    },
                    null
                )
            }
        }
        return super<BaseContractDetailsOrdersFragment>.onCreateDialog(id, args, activity)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, viewGroup, bundle)
        // Scoped to the parent fragment, so the parent's header shares this view model instance.
        m_headerViewModel = ViewModelProvider(requireParentFragment())[BottomSheetToHeaderViewModel::class.java]
        return view
    }

    override fun onDestroyViewGuarded() {
        // View references are released so they do not outlive the view.
        m_sectionTitle = null
        m_sectionDivider = null
        m_listContainer = null
        super.onDestroyViewGuarded()
    }

    override fun onLiveOrderClick(row: LiveOrderRow) {
        val activity = getActivityIfSafe() ?: run {
            logger().err("onLiveOrderClick Error occurred. Activity is null")
            return
        }

        // Recurring investment rows open their own screen and skip all order handling.
        if (row is RecurringInvestmentRow) {
            cylerel.shared.recurringinvestment.RecurringInvestmentNavigator.openRecurringInvestment(activity, row.getRecurringInvestment().getConid(), row.getRecurringInvestment().getExchange())
            return
        }

        val order = row.order
        if (order != null) {
            val conidEx = order.conidex
            // An order without a conid-exchange shows a toast and opens nothing.
            if (StringUtils.isNull(conidEx)) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $order")
                Toast.makeText(
                    activity,
                    ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Nothing opens unless shouldSkipValidation returns true for the status. Event-trading
            // orders go to the edit screen; all others get the bottom sheet.
            if (OrderUtils.shouldSkipValidation(order.orderStatus)) {
                return if (order.isEventTrading) {
                    openOrderEditActivity(order, null)
                } else {
                    // DialogFragment.show commits a transaction, and committing after state is
                    // saved throws, so the sheet is skipped in that case.
                    if (!childFragmentManager.isStateSaved) {
                        val orderSheet = ContractDetailsOrderBottomSheet()
                        initSheetFromOrder(row, orderSheet)
                        // After showing, the row is stored on the subscription, so resume and
                        // listener updates can find the selected order.
                        orderSheet.show(childFragmentManager, "ORDER_SHEET")
                        (subscription as ContractDetails4OrderSubscription?)?.liveRow = row
                    } else {
                        logger().err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                    }
                }
            }
        } else {
            logger().err(".onLiveOrderClick can't open order. Record is null")
        }
    }

    override fun onPauseGuarded() {
        // Removes the listener added in onResumeGuarded, so order updates stop while paused.
        getOrCreateSubscription().ordersModel().removeListener(m_extraListener)
        super.onPauseGuarded()
    }

    override fun onResumeGuarded() {
        getOrCreateSubscription().ordersModel().addListener(m_extraListener)
        // A sheet that survived a pause or recreation is reinitialised from the remembered row.
        val orderSheet = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
        val selectedOrder = (subscription as ContractDetails4OrderSubscription?)?.liveRow
        if (orderSheet != null && selectedOrder != null) {
            initSheetFromOrder(selectedOrder, orderSheet)
        }
        super.onResumeGuarded()
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)

        m_sectionTitle = view.findViewById(R.id.section_title)
        m_sectionDivider = view.findViewById(R.id.section_divider)
        m_listContainer = view.findViewById(R.id.list_container)

        // Tied to the view lifecycle, so visibility is re-evaluated on each title mode change
        // while the view exists.
        m_headerViewModel.titleMode().observe(viewLifecycleOwner) {
            handleVisibility()
        }
    }

    override fun removeDivider(): Boolean = false

    override fun subscriptionManager(): SubscriptionManager? {
        // Delegates to the section logic and throws if the fragment is not yet attached.
        return fragmentLogic().getSubscriptionManager()
    }
}
