package orders;

/**
 * Takes the reply to an order-rules request: the rules, or the error text.
 */
public interface OrderRulesListener {
    void onRules(OrderRulesResponse rules);

    void onError(String message);
}
