package cylerel.shared.activity.orders;

import orders.OrderStatuses;
import orders.OrderSubscription;

/**
 * Where the ticket's order stands: NEW (not sent yet), PENDING (sent, no status yet), ACTIVE
 * (working at the server, can be modified) or DONE (filled, cancelled or failed).
 */
public enum OrderState {
    NEW,
    PENDING,
    ACTIVE,
    DONE;

    /** From the ticket's order status subscription (null: no order sent). */
    public static OrderState of(OrderSubscription order) {
        if (order == null) {
            return NEW;
        }
        if (!order.hasOrder()) {
            return PENDING;
        }
        return OrderStatuses.isActive(order.getOrdStatus()) ? ACTIVE : DONE;
    }
}
