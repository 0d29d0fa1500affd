package cylerel.shared.activity.orders;

/**
 * A screen whose order quantity can be set from outside its ticket (e.g. a size picked elsewhere).
 */
public interface OrderSizeHost {
    void setOrderSize(double quantity);
}
