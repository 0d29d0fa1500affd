package preview;

import callbacks.MessageCallback;
import fields.AccountFields;
import messages.AccountMessage;
import pb.OrderPreviewCallback;
import pb.OrderPreviewMessages;

/**
 * Reply handler of an order preview request: the reply's preview is kept (by request id) and
 * handed to the callback; a reply the server marks as an error goes to onError with its request
 * id, a failed request to onFailure.
 */
public class OrderPreviewListener extends MessageCallback {
    private final OrderPreviewCallback m_callback;

    public OrderPreviewListener(OrderPreviewCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onResponse(AccountMessage message) {
        OrderPreviewMessages.OrderPreviewData data = OrderPreviewMessages.OrderPreviewData.fromMessage(message);
        String requestId = message != null ? AccountFields.REQUEST_ID.find(message.fields()) : null;
        if (data.getErrorInfo() != null && !data.isSuccess()) {
            m_callback.onError(requestId, data.getErrorInfo());
            return;
        }
        OrderPreviewMessages.store(requestId, data);
        m_callback.onOrderPreviewData(data);
    }

    @Override
    public void onError(String message) {
        m_callback.onFailure(message);
    }
}
