package orders;

/**
 * The order-rules listener the screens implement. The reply comes in as onResponse or onError;
 * an implementation overrides those, or the success and failure hooks they lead to.
 */
public interface OrderRulesCallback2 extends PlaceOrderCallback {

    @Override
    default void onRules(OrderRulesResponse rules) {
        onResponse(rules);
    }

    default void onResponse(OrderRulesResponse response) {
        onRulesReceived(response);
    }

    default void onRulesReceived(OrderRulesResponse response) {
        onSuccess(response);
    }

    default void onSuccess(OrderRulesResponse response) {
    }

    @Override
    default void onError(String error) {
        onRulesFailed(error);
    }

    default void onRulesFailed(String error) {
    }
}
