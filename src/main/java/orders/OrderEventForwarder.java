/*
 * Relays a subscription to an order callback: each account message is wrapped in a new
 * OrderQueryRequest and passed to onOrderUpdate, and error text is passed on unchanged.
 */
package orders;

import messages.AccountMessage;
import subscription.BaseMessageHandler;

/**
 * Forwards order messages to the callback
 */
public class OrderEventForwarder extends BaseMessageHandler {
	public final OrderCallback handler;

	public OrderEventForwarder(OrderCallback handler) {
		this.handler = handler;
	}

	@Override
	public void onError(String errText) {
		handler.onError(errText);
	}

	@Override
	public void onMessage(AccountMessage orderRecord) {
		OrderQueryRequest result = new OrderQueryRequest(orderRecord);
		handler.onOrderUpdate(result);
	}
}
