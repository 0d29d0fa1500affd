package orders;

/**
 * Takes the reply to an order-ticket request (Control.sendOrderWithJson/sendOrderWithAll): the
 * order rules for the contract and side, or the error text.
 */
public interface PlaceOrderCallback extends OrderRulesListener {
}
