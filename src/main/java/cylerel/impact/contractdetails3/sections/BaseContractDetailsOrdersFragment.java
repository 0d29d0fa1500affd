package cylerel.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import control.Record;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.ContractOrdersFragment;
import orders.OrderRecord2;

/**
 * A contract details section with the contract's live orders: the subclass's layout (getLayoutResId) holds the
 * orders list (R.id.live_orders_list); the list shows the orders model of the section's subscription
 * (ContractDetails3Section) and follows its rows' count; an order opens the order ticket.
 */
public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetails3Section<?>> {
    /** The section's contract record (the subclass sets it when it is attached). */
    protected Record m_record;

    protected abstract int getLayoutResId();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        initOrdersList(getOrCreateSubscription().ordersModel());
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    @Override
    public void childNavigation(boolean visible) {
    }

    @Override
    public void openOrderEditActivity(OrderRecord2 record, Double preferredPrice) {
        FragmentActivity activity = getActivity();
        if (activity != null && record != null) {
            activity.startActivity(BaseOrderEditFragment.getStartIntent(activity, record, true, preferredPrice));
        }
    }
}
