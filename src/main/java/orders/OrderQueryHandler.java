package orders;

import messages.AccountMessage;
import subscription.BaseMessageHandler;
import subscription.MessageSubscription;

/**
 * The answer to an order query/cancel request (OrderQueryRequest, "s"): the reply's fields are read
 * back as an OrderQueryRequest (its response message and failure list) and handed to the callback.
 * One answer or an error ends it.
 */
public class OrderQueryHandler extends BaseMessageHandler implements MessageSubscription.Finishable {
    private final OrderCallback m_callback;
    private boolean m_done;

    public OrderQueryHandler(OrderCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onResponse(AccountMessage message) {
        m_done = true;
        if (m_callback != null) {
            m_callback.onOrderUpdate(new OrderQueryRequest(message));
        }
    }

    @Override
    public void onError(String errorText) {
        m_done = true;
        if (m_callback != null) {
            m_callback.onError(errorText);
        }
    }

    @Override
    public boolean isDone() {
        return m_done;
    }
}
