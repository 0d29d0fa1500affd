/*
 * Shows live orders in an impact-styled list. The adapter factory narrows the order logic to a
 * specific status filter before it builds the adapter. The show-all switch subscribes the
 * live-order logic, and the list the base class builds is styled when it is a ListView.
 */
package cylerel.impact.transactionhistory;

import android.view.View;
import android.widget.ListView;

import app.orders.AccountLiveOrdersLogic;
import app.orders.LiveOrdersLogic;

import cylerel.activity.liveorders.OrdersFragment;
import cylerel.shared.util.BaseUIUtil;

import orderlist.OrderHolder;
import orderlist.OrderListAdapter;

import impact.ui.ImpactOrderListAdapter;

import orders.OrdersStatusFilter;

public class ImpactOrdersFragment extends OrdersFragment {

    @Override
    public OrderListAdapter createAdapter(OrderHolder orders) {
        ((AccountLiveOrdersLogic) orders.getLogic())
                .setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        return new ImpactOrderListAdapter(this, orders);
    }

    @Override
    public void onShowAllSwitch(boolean showAllAccounts) {
        LiveOrdersLogic liveOrdersLogic = (LiveOrdersLogic) getSubscription().getTableModel().getLogic();

        // Turning the switch off does nothing here.
        if(showAllAccounts)
            liveOrdersLogic.subscribe();
    }

    @Override
    public View initList() {
        final View view = super.initList();
        if(view instanceof ListView){
            BaseUIUtil.setupImpactList((ListView)view);
        }
        return view;
    }
}
