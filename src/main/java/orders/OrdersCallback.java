package orders;

/**
 * Takes the reply to an algo configuration request (Control.requestOrdersData): the contract's
 * algos and their parameters, or the error text. OrderStatusListener is the one the app uses.
 */
public interface OrdersCallback {
    void onStatusUpdate(AlgoConfig config);

    void onError(String message);
}
