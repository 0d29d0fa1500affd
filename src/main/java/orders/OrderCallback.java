/*
 * Receives order updates, each carried in an OrderQueryRequest, along with error text.
 */
package orders;

public interface OrderCallback {
    void onOrderUpdate(OrderQueryRequest status);

    void onError(String error);
}
