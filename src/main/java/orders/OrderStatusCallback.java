/*
 * Receives the outcomes of an order status request: failure, timeout, metadata updates and status
 * records. It also supplies the order id it tracks.
 */
package orders;

import java.util.Map;

public interface OrderStatusCallback {

    void onFail(String message);

    void onTimeout();

    void onUpdate(Map result, Long seqId, Long refId, String internalId);

    void onStatus(OrderRecord orderStatus);

    Long orderId();

}
