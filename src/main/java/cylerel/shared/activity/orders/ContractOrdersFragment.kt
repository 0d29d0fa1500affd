/*
 * Base fragment showing a contract's live orders in whichever ListView or RecyclerView listId
 * points to. The list and recyclerView getters resolve that view lazily. initOrdersList then
 * creates the orders adapter once, attaches it to the order model, wires row clicks and binds the
 * table. A click opens a recurring investment's own screen or, for an order whose status allows
 * it, the subclass's order editor. onDestroyViewGuarded drops every view and adapter reference so
 * the next view builds them afresh.
 */
package cylerel.shared.activity.orders

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import cylerel.activity.base.SharedBaseFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.recurringinvestment.RecurringInvestmentNavigator
import cylerel.shared.ui.table.BaseFixedColumnTableModelAdapter
import cylerel.shared.ui.table.BaseTableAdapter
import cylerel.shared.ui.table.TableAdapter
import cylerel.shared.ui.table.TableController
import cylerel.shared.util.BaseUIUtil
import orderlist.AbstractOrderPanel
import orderlist.LiveOrderRow
import orderlist.RecurringInvestmentRow
import orders.OrderRecord2
import ordertable.BaseOrdersTableAdapter
import res.StringIds
import resources.ViewIds
import strings.ResourceStrings
import util.StringUtils

abstract class ContractOrdersFragment<T : BaseSubscription> : SharedBaseFragment<T>(), ContractOrdersListener {

    abstract override fun updateContactOrders()

    open fun initOrdersList(ordersModel: AbstractOrderPanel) {
        // Repeat calls reuse the existing adapter. It is only cleared in onDestroyViewGuarded.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = createOrdersAdapter(ordersModel)
            ordersModel.attachOrdersAdapter(m_ordersAdapter)
            // Requires the view under listId to be a ListView; a RecyclerView or missing view
            // leaves list null and this throws.
            val ordersList = list!!
            ordersList.setAdapter(m_ordersAdapter)
            ordersList.setOnItemClickListener(m_ordersListItemClick)
            m_ordersAdapter!!.notifyDataSetChanged()
            bindTable()
        }
    }

    open fun createOrdersAdapter(ordersModel: AbstractOrderPanel): BaseOrdersTableAdapter {
        return BaseOrdersTableAdapter(activity, ordersModel, this)
    }

    /**
     * Every row in the orders adapter is assumed to be a LiveOrderRow.
     */
    private val m_ordersListItemClick = AdapterView.OnItemClickListener { parent, view, position, id ->
        val row = m_ordersAdapter!!.getItem(position) as LiveOrderRow
        onLiveOrderClick(row)
    }

    val list: ListView?
        get() {
            // initList runs only while neither view is known. If the view under listId is neither
            // type, it runs again on every access.
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_list
        }

    val recyclerView: RecyclerView?
        get() {
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_recyclerView
        }

    fun hasChildOrders(): Boolean {
        return m_ordersAdapter != null && m_ordersAdapter!!.count > 0
    }

    protected open fun initList() {
        val listOrRecycleView = findViewById(listId())
        // Dividers are removed from a ListView unless a subclass's removeDivider returns false.
        if (listOrRecycleView != null && listOrRecycleView is ListView) {
            if (removeDivider()) {
                BaseUIUtil.removeListDivider(listOrRecycleView)
            }
            m_list = listOrRecycleView
        } else if (listOrRecycleView is RecyclerView) {
            m_recyclerView = listOrRecycleView
        }
    }

    fun bindTable() {
        if (m_list != null) {
            // A ListView takes precedence; when neither view is known nothing is bound.
            bindTable(m_list!!, adapter())
        } else if (m_recyclerView != null) {
            bindTable(m_recyclerView!!, adapter())
        }
    }

    fun unbindTable() {
        unbindTable(adapter())
    }

    protected fun unbindTable(table: TableAdapter?) {
        if (table != null) {
            // A null adapter, as after the view is destroyed, makes this a no-op.
            table.collapseAll()
        }
    }

    private fun bindTable(listView: ListView?, table: TableAdapter?) {
        if (listView != null) {
            // The adapter must be a BaseTableAdapter for a ListView and a
            // BaseFixedColumnTableModelAdapter for a RecyclerView. reload runs even with no view
            // and needs a non-null adapter.
            listView.setAdapter(table as BaseTableAdapter)
        }

        table!!.reload()
    }

    private fun bindTable(recyclerView: RecyclerView?, table: TableAdapter?) {
        if (recyclerView != null) {
            recyclerView.setAdapter(table as BaseFixedColumnTableModelAdapter<*>)
        }

        table!!.reload()
    }

    fun adapter(): TableAdapter? = m_ordersAdapter

    protected abstract fun listId(): Int

    protected open fun removeDivider(): Boolean {
        return true
    }

    protected fun ordersLabel(): View? = m_ordersLabel

    protected abstract fun childNavigation(visible: Boolean)

    protected fun initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(ViewIds.orders_label)
        }
    }

    protected open fun onLiveOrderClick(row: LiveOrderRow) {
        // Recurring investment rows open by conid and exchange instead of the order editor.
        // Nothing happens while the fragment has no activity.
        if (row is RecurringInvestmentRow) {
            val act = activity
            if (act != null) {
                val r = row as RecurringInvestmentRow
                RecurringInvestmentNavigator.openRecurringInvestment(
                    act,
                    r.getRecurringInvestment().getConid(),
                    r.getRecurringInvestment().getExchange()
                )
            }
            return
        }

        val order = row.getOrderRecord()
        // An order without a conidex cannot be opened, so the click is logged and the user gets a
        // toast.
        if (StringUtils.isNullOrEmpty(order?.getConidex())) {
            logger().err(".onLiveOrderClick Click on order without conidExch: " + order)
            Toast
                .makeText(activity, ResourceStrings.getString(StringIds.order_missing_conidex), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The editor opens only when shouldSkipValidation accepts the order's status; any other
        // status makes the click do nothing.
        if (order != null && OrderUtils.shouldSkipValidation(order.getOrderStatus())) {
            openOrderEditActivity(order, null)
        }
    }

    protected abstract fun openOrderEditActivity(record: OrderRecord2?, preferredPrice: Double?)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        initOrders()
    }

    override fun onDestroyViewGuarded() {
        // Clearing these lets initList and initOrdersList rebuild against the new view, since both
        // skip work while a reference is set.
        m_list = null
        m_recyclerView = null
        m_ordersLabel = null
        m_ordersAdapter = null
        super.onDestroyViewGuarded()
    }

    private var m_list: ListView? = null
    private var m_recyclerView: RecyclerView? = null
    private var m_ordersAdapter: BaseOrdersTableAdapter? = null
    private var m_ordersLabel: View? = null

    protected fun updateOrdersTableHeight() {
        // Resizes the list to its rows and shows the orders label only when at least one order
        // exists.
        BaseUIUtil.updateListHeight(m_ordersAdapter, list, true)
        BaseUIUtil.setViewVisible(m_ordersLabel, hasChildOrders())
    }
}
