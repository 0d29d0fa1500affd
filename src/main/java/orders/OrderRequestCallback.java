/*
 * Reports a loaded OrderBatch or an error message for one order request.
 */
package orders;

public interface OrderRequestCallback {
    void onLoaded(OrderBatch messages);
    void onError(String errMsg);
}
