package cylerel.shared.activity.orders;

/**
 * An order as its status subscription knows it (orders.OrderSubscription): account, id, security
 * type, side, type, price, quantity and time in force, plus the status shown until the first reply.
 */
public interface OrderRequest {
    String getAccount();

    Long orderId();

    String getSecurityType();

    Character side();

    String getType();

    boolean hasCashQuantity();

    String getPriceOrFallback();

    Number getQuantity();

    void setFallbackStatus(String value);

    String getTif();
}
