/*
 * Shows the contract's live orders as a list, with an active/total counter in the section header.
 * The section listens to the host subscription's live orders model from construction until
 * onDestroy. Each model change reruns refreshRunnable, which updates visibility, list height and
 * counter, and passes the adapter's row count to the activity's order bottom sheet. The adapter,
 * list and click handling exist only when the host is a ContractDetailsActivity2. initViews
 * attaches the adapter to the model, and onResume reattaches it if the model holds another
 * adapter.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.orders.OrderRow;

import ordertable.BaseOrdersTableAdapter;

import cylerel.app.R;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.persistent.CdSection;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderHolder;

import orders.OrderRecord2;
import orders.OrderStatuses;

import contractdetails.ContractDetailsHolder;

import java.util.List;

public class OrdersCdSectionWrapper extends BaseCdSectionWrapper {

    public TextView counter;
    public ListView ordersList;
    public BaseOrdersTableAdapter adapter;

    /**
     * Runs on each orders model change. The instanceof check matches the one in initViews, the
     * only place adapter is created.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean hasOrders = hasOrders();
            updateVisibility(hasOrders);
            if (hasOrders) {
                // Counter and list height refresh only when rows exist; updateVisibility handles
                // the empty case.
                refreshCounter();
            }

            Activity activity = getHost().activity();
            if (activity instanceof ContractDetailsActivity2) {
                int size = adapter.getCount();
                ((ContractDetailsActivity2) activity).updateOrderBottomSheetIfNeeded(size);
            }
        }
    };
    public OrdersCdSectionWrapper(ViewGroup parent, ContractDetailsHost context, ContractDetailsHolder holder) {
        super(CdSection.ORDERS.getKey(), parent, context, holder, R.layout.contract_details_2_orders_section, CdSection.ORDERS.getName());
        // Subscribed in the constructor and removed only in onDestroy, so each wrapper must be
        // destroyed to detach from the model.
        getOrdersModel().addListener(refreshRunnable);
    }

    @Override
    public void onResume() {
        if (getHost().activity() instanceof ContractDetailsActivity2) {
            OrderHolder ordersModel = getOrdersModel();
            // This is a reference comparison: it reattaches only when the model currently holds a
            // different adapter object.
            if (ordersModel.getAdapter() != adapter) {
                ordersModel.attachOrdersAdapter(adapter);
            }
        }
    }

    public boolean hasOrders() {
        return getOrdersModel().getRows().size() > 0;
    }

    public final OrderHolder getOrdersModel() {
        return getHost().getSubscription().getLiveOrdersTableModel();
    }

    /**
     * Resizes the list to its rows, then counts the rows that are OrderRow with an active status.
     * With 5 rows of which 2 are active, the counter reads '2 / 5'; the total also includes rows
     * that are not OrderRow.
     */
    public void refreshCounter() {
        BaseUIUtil.updateListHeight(adapter, ordersList, true);
        if (counter != null) {
            int activeCount = 0;
            List<BaseColumnModel> rows = getOrdersModel().getRows();
            final int total = rows.size();
            for (BaseColumnModel model : rows) {
                if (model instanceof OrderRow) {
                    OrderRecord2 activeOrder = ((OrderRow) model).getOrder();
                    if (OrderStatuses.isActive(activeOrder.getOrderStatus())) {
                        activeCount++;
                    }
                }
            }
            counter.setText(activeCount + " / " + total);
        }
    }

    @Override
    public void onDestroy() {
        // The model listener is removed before the base teardown runs.
        getOrdersModel().removeListener(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public void setData(Object data) {
    }

    @Override
    public View createSectionView(String title) {
        View sectionView = super.createSectionView(title);
        ViewGroup extra = (ViewGroup) sectionView.findViewById(R.id.sectionTitleExtraContainer);

        LayoutInflater.from(sectionView.getContext()).inflate(R.layout.contract_details_orders_section_header, extra);
        // counter stays null if the header layout lacks that id, which refreshCounter tolerates.
        counter = extra.findViewById(R.id.counter);

        return sectionView;
    }

    @Override
    public void initViews() {
        super.initViews();
        Activity activity = getHost().activity();
        if(activity instanceof ContractDetailsActivity2) {
            OrderHolder ordersModel = getOrdersModel();
            adapter = new BaseOrdersTableAdapter(activity, ordersModel, (ContractDetailsActivity2) activity);
            ordersModel.attachOrdersAdapter(adapter);

            ordersList = getSectionView().findViewById(R.id.orders_list);
            ordersList.setAdapter(adapter);
            ordersList.setOnItemClickListener(new OrderItemClickListener());

            adapter.notifyDataSetChanged();

            ((ContractDetailsActivity2)activity).bindTable(ordersList, adapter);

            // Sets the initial counter and list height from rows already in the model.
            refreshCounter();
        }
    }

    public class OrderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The cast expects every adapter item to be a LiveOrderRow.
            final LiveOrderRow item = (LiveOrderRow) adapter.getItem(position);
            OrderRecord2 order = item.getOrder();
            // Only non-null orders whose status passes shouldSkipValidation open the bottom sheet;
            // other taps do nothing.
            if (order != null && OrderUtils.shouldSkipValidation(order.getOrderStatus())) {
                Activity activity = getHost().activity();
                if (activity instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2)activity).showOrderBottomSheet(item);
                }
            }
        }
    }
}
