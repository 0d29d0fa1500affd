package cylerel.shared.activity.orders;

/**
 * A screen that lists a contract's orders (ContractOrdersFragment, BaseWitchChildOrdersActivity):
 * its orders table tells it when the contract's orders changed, so it redraws them.
 */
public interface ContractOrdersListener {
    void updateContactOrders();
}
