/*
 * Extends OrdersCallback with algo-config status updates and error text.
 */
package orders;

public interface OrderStatusListener extends OrdersCallback {
    void onStatusUpdate(AlgoConfig status);
    void onError(String error);
}
