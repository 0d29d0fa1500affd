/*
 * Base activity for screens that list a contract's live child orders. initOrdersList builds an
 * orders adapter once for the given panel, attaches it to the panel and to the activity's list,
 * and binds the table. Row clicks go to onLiveOrderClick, which may open the order editor.
 * initOrders looks up the orders label, and updateOrdersTableHeight resizes the list to its rows
 * and shows the label only while rows exist.
 */
package cylerel.activity.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import util.StringUtils;

import orderlist.LiveOrderRow;
import orderlist.AbstractOrderPanel;

import ordertable.BaseOrdersTableAdapter;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.activity.orders.ContractOrdersListener;
import cylerel.shared.ui.table.BaseTableAdapter;
import cylerel.shared.util.BaseUIUtil;
import cylerel.ui.table.TableListActivity;

import strings.ResourceStrings;

import orders.OrderRecord2;

import utils.LogUtils;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription, U extends ActivityFeatures> extends TableListActivity<T, U> implements ContractOrdersListener {

    private View m_ordersLabel;

    private BaseOrdersTableAdapter m_ordersAdapter;

    /**
     * Maps the clicked position to its LiveOrderRow through the orders adapter.
     */
    private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long l) {
            LiveOrderRow orderRow = (LiveOrderRow) getOrdersAdapter().getItem(position);
            onLiveOrderClick(orderRow);
        }
    };

    public void initOrdersList(AbstractOrderPanel contractPanel) {
        // Only the first call builds the adapter. Later calls, even with another panel, change
        // nothing.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = new BaseOrdersTableAdapter(this, contractPanel, this);
            contractPanel.attachOrdersAdapter(m_ordersAdapter);
            final ListView list = getList();
            list.setAdapter(getOrdersAdapter());
            list.setOnItemClickListener(m_ordersListItemClick);
            getOrdersAdapter().notifyDataSetChanged();
            bindTable();
        }
    }

    public void initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    private BaseOrdersTableAdapter getOrdersAdapter() {
        return m_ordersAdapter;
    }

    public void onLiveOrderClick(LiveOrderRow orderRow) {
        final OrderRecord2 order = orderRow.getOrderRecord();
        // An order without a conidex is logged and reported with a toast. Otherwise the editor
        // opens only when OrderUtils.shouldSkipValidation accepts the status, and any other status
        // does nothing here.
        if (StringUtils.isEmpty(order.getConidex())) {
            LogUtils.logError("Click on order without conidExch: " + order);
            Toast.makeText(this, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else {
            if (OrderUtils.shouldSkipValidation(order.getOrderStatus())) {
                openOrderEditActivity(order, null);
            }
        }
    }

    /**
     * origQty is passed through to the start intent, and the launch goes through roRwSwitchLogic.
     */
    public void openOrderEditActivity(OrderRecord2 order, Double origQty) {
        Intent intent = BaseOrderEditFragment.getStartIntent(this, order, true, origQty);
        roRwSwitchLogic().launchIntent(intent);
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    /**
     * Set orders table height, base on number of rows.
     */
    public void updateOrdersTableHeight() {
        BaseUIUtil.updateListHeight(getOrdersAdapter(), getList(), true);
        // The label is shown only when the adapter exists and holds at least one row.
        final boolean ordersVisibility = hasChildOrders();
        BaseUIUtil.setVisibleOrGone(m_ordersLabel, ordersVisibility);
    }

    /**
     * Show or hide orders view for contractDetails top sheet activity<br>
     * @param ordersVisibility is orders currently visible or gone
     */
    public abstract void childNavigation(boolean ordersVisibility);

    public View ordersLabel() {
        return m_ordersLabel;
    }

    @Override
    public BaseTableAdapter adapter() {
        return m_ordersAdapter;
    }

    public boolean hasChildOrders() {
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }
}
