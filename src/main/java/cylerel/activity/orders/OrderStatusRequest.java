package cylerel.activity.orders;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Order status query (35=m, orderStatusFlagTag Q): ORDER_ID of the order, SINCE_TIME = when the
 * status is wanted from (ms). The replies are order records (orders.OrderEventHandler).
 */
public class OrderStatusRequest extends BaseRequest {
    public static final String TYPE = "m";
    public static final String QUERY = "Q";

    /** Only forwarded updates are wanted (the handler gets the same flag). */
    public final boolean onAlpha;

    public OrderStatusRequest(boolean onAlpha) {
        super(TYPE);
        this.onAlpha = onAlpha;
    }

    public static OrderStatusRequest create(Long orderId, boolean onAlpha, long requestAt) {
        OrderStatusRequest request = new OrderStatusRequest(onAlpha);
        request.initialize();
        if (orderId != null) {
            request.addField(AccountFields.ORDER_ID.of(orderId));
        }
        request.addField(AccountFields.orderStatusFlagTag.of(QUERY));
        request.addField(AccountFields.SINCE_TIME.of(requestAt));
        return request;
    }
}
