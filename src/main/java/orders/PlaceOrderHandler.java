package orders;

/**
 * The reply handler of an order-ticket request: reads the order rules from the reply and hands
 * them to the callback once.
 */
public class PlaceOrderHandler extends OrderRulesCallback {
    public PlaceOrderHandler(PlaceOrderCallback callback) {
        super(callback);
    }
}
