package cylerel.shared.activity.orders;

import messages.AccountMessage;

/**
 * A reply to an order request, as the order screens take it; the message is null when the request
 * failed.
 */
public class OrderResponse {
    private final AccountMessage m_message;

    public OrderResponse(AccountMessage message) {
        m_message = message;
    }

    public AccountMessage getMessage() {
        return m_message;
    }
}
