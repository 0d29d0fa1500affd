package cylerel.shared.persistent;

public abstract class OrderStatusRules {
    /** The app's rules, set up once at start (TwsApp.onCreate). */
    public static final OrderStatusRules instance = new OrderStatusRules() { };

    /** The status rules are fixed (orders.OrderStatuses): nothing to load. */
    public void init() {
    }
}
