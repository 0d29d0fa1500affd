package orders;

import java.util.Map;

/**
 * Takes the reply to an order sent for execution (Control.requestOrderFill): the warnings the
 * server asks about (warning id to text), the order's id and its parent's id, and the status text;
 * or the error text, or a timeout.
 */
public interface OrderSubmitCallback {
    void onOrderResult(Map warnings, Long orderId, Long parentOrderId, String status);

    void onFail(String reason);

    default void onTimeout() {
        onFail("timeout");
    }
}
