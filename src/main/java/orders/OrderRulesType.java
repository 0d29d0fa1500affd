package orders;

/**
 * Why an order-rules request was sent. The response is tagged with the type of its request
 * (OrderRulesResponse.updateType), and the subscription decides from it whether the response
 * replaces the current rules or is merged into them.
 */
public enum OrderRulesType {
    INITIAL,
    INITIAL_LIMIT,
    ON_RESUME,
    ORDER_TYPE_CHANGE,
    SIDE_CHANGE,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    ATTACH_BRACKET;

    /** Rules for the first load of the ticket, with or without a given limit price. */
    public static boolean initial(OrderRulesType type) {
        return type == INITIAL || type == INITIAL_LIMIT;
    }

    /** Rules for one attached (profit taker or stop loss) child order, merged into its parent's presets. */
    public static boolean attached(OrderRulesType type) {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS;
    }

    /** Rules asked for while an order is being shaped: attached orders, a bracket and an order-type change. */
    public static boolean secondary(OrderRulesType type) {
        return attached(type) || type == ATTACH_BRACKET || type == ORDER_TYPE_CHANGE;
    }

    /** Rules asked for after the price cap changed, whether or not it is saved too. */
    public static boolean priceCapChange(OrderRulesType type) {
        return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
    }
}
