package cylerel.shared.activity.orders;

/**
 * What an order time editor asks of the order it edits: whether a typed (manual) order time is
 * accepted, and whether the order is new.
 */
public interface OrderTypeConfig {
    boolean isManualOrderTimeSupported();

    boolean isNewOrder();
}
