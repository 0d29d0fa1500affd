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

    /**
     * The reply asks a question before the order goes on (OrderQuestion in its JSON payload): true when the
     * callback's screen shows it (its answer goes as 35=oq); false hands the reply on as a result.
     */
    default boolean onQuestion(OrderQuestion question) {
        return false;
    }
}
