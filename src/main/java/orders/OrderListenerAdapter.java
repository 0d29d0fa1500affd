/*
 * Adapts generic message-listener events to an OrderListener. An error becomes onResult with a
 * null response, a result wraps its AccountMessage in OrderResponse, and completion passes
 * straight through. Each message is routed by whether it carries a special-order value.
 */
package orders;

import fields.AccountFields;
import cylerel.shared.activity.orders.OrderResponse;
import listeners.AbstractMessageListener;
import messages.AccountMessage;
import util.StringUtils;

public class OrderListenerAdapter extends AbstractMessageListener {
    public final OrderListener listener;

    public OrderListenerAdapter(final OrderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        listener.onResult(message, null);
    }

    @Override
    public void onResult(String message, AccountMessage accountMessage) {
        listener.onResult(message, new OrderResponse(accountMessage));
    }

    @Override
    public void onComplete() {
        listener.onComplete();
    }

    @Override
    public void onMessage(AccountMessage msg) {
        // A missing or empty special-order value sends the message down the plain-order path.
        if (StringUtils.isNotEmpty(AccountFields.specialOrderTag.extract(msg.getBody()))) {
            listener.onSpecialOrder(new OpenOrderInfo(msg));
        } else {
            listener.onPlainOrder(new OrderSubmitMessage(msg));
        }
    }
}
