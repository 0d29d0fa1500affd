/*
 * Passes one reply to an OrderRulesListener, either as an error string or as a reply parsed by
 * OrderRulesResponse.fromMessage.
 */
package orders;

import callbacks.MessageCallback;
import messages.AccountMessage;

public class OrderRulesCallback extends MessageCallback
{
	public OrderRulesListener m_listener;

	public OrderRulesCallback(OrderRulesListener orderRulesListener)
	{
		m_listener = orderRulesListener;
	}

	@Override
	public void onError(String message)
	{
		m_listener.onError(message);
		// The listener is cleared after one delivery, so each callback serves a single reply.
		m_listener = null;
	}

	@Override
	public void onResponse(AccountMessage message)
	{
		OrderRulesResponse rulesResponse = OrderRulesResponse.fromMessage(message);
		m_listener.onRules(rulesResponse);
		m_listener = null;
	}
}
