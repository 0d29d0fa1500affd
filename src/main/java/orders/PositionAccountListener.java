/*
 * Turns each account message into a position callback, reading account code, currency and position
 * value from its payload. The subscription reports itself done once an error has been received, or
 * when no listener was given, and it is identified by a fixed name.
 */
package orders;

import fields.AccountFields;
import messages.AccountMessage;
import subscription.BaseMessageHandler;
import subscription.MessageSubscription;
import subscription.NamedSubscription;

/**
 * Positions subscription listener for specified account
 */
public class PositionAccountListener extends BaseMessageHandler implements MessageSubscription.Finishable, NamedSubscription {
	public final PositionCallback listener;

	/**
	 * Set after the error is forwarded; it only feeds isDone.
	 */
	public boolean failed = false;

	public PositionAccountListener(final PositionCallback listener) {
		this.listener = listener;
	}

	@Override
	public boolean isDone() {
		return failed || listener == null;
	}

	@Override
	public void onError(String errText) {
		if (listener != null) {
			listener.onError(errText); //Send the error up
		}
		failed = true;
	}

	@Override
	public void onMessage(AccountMessage position) {
		String account = AccountFields.ACCOUNT_CODE.getValue(position.getPayload());
		String currency = AccountFields.CURRENCY.getValue(position.getPayload());
		String size = AccountFields.POSITION_VALUE.getValue(position.getPayload());
		if (listener != null) {
			listener.onPosition(account, currency, size);
		}
	}

	@Override
	public String getSubscriptionName() {
		return "POSITION_FOR_ACCOUNT";
	}
}
