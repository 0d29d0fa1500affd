package cylerel.shared.activity.orders;

import messages.BaseRequest;
import orders.OrderFieldMappings;
import orders.OrderFields;

public abstract class OrderFieldBase extends BaseRequest {

    /** The market-data subscription of the field's price panel (ScrollablePricePanel makes it once). */
    private marketdata.OrderSubscription subscription;

    public marketdata.OrderSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(marketdata.OrderSubscription subscription) {
        this.subscription = subscription;
    }

    public OrderFieldBase() {
        // Every subclass passes the fixed "ap" to BaseRequest.
        super("ap");
    }

    /**
     * Loads the order field registries: OrderFields and OrderFieldMappings register each field from
     * their static initialisers, so both are loaded here before the first order message.
     */
    public static void init() {
        OrderFields.registeredFields.size();
        OrderFieldMappings.mappers.size();
    }


}
