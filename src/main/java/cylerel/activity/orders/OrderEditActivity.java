package cylerel.activity.orders;

import cylerel.app.R;

/**
 * The order ticket (new order or modify): shows OrderEditFragment, given the launch extras as its
 * arguments, and the chart trader beside it; OrderEditSubscription binds to it through fragment().
 */
public class OrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, OrderEditFragment> {

    @Override
    public OrderEditFragment createFragment() {
        OrderEditFragment fragment = new OrderEditFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** The ticket with the chart trader (ChartPriceSelectFragment) in a pane sliding over it. */
    @Override
    public int layout() {
        return R.layout.order_edit_activity;
    }

    /** The ticket's title bar: its title is the order's side/status label (OrderStatusLabel). */
    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_order_edit;
    }

    /** The contract's live orders list, inside the fragment's layout. */
    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    /** The ticket's menu (trading presets, slide to submit ...) is its fragment's. */
    @Override
    public cylerel.shared.activity.configmenu.PageConfigProvider pageConfigProvider() {
        return fragment();
    }

    @Override
    public OrderEditSubscription getSubscription() {
        OrderEditFragment fragment = fragment();
        return fragment != null ? fragment.getSubscription() : null;
    }

    @Override
    public void childNavigation(boolean ordersVisibility) {
        OrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.childNavigation(ordersVisibility);
        }
    }

    @Override
    public void invokeFullSearch(String query) {
        OrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.invokeFullSearch(query);
        }
    }
}
