/*
 * Receives an order submission's outcome: a confirmation map with order and target ids and error
 * text, an error, and two separate end signals.
 */
package orders;

import java.util.Map;

public interface OrderDataListener {
    void onResult(Map confirmation, Long orderId, Long targetOrderId, String errorText);

    void onError(String error);

    void onComplete();

    void onFinish();
}
