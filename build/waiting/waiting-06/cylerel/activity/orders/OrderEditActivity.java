package cylerel.activity.orders;

/**
 * The order ticket (new order or modify): shows OrderEditFragment, given the launch extras as its
 * arguments; OrderEditSubscription binds to it through fragment().
 */
public class OrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, OrderEditFragment> {

    @Override
    public OrderEditFragment createFragment() {
        OrderEditFragment fragment = new OrderEditFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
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
