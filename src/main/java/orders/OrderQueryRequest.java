package orders;

import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.BaseRequest;
import fields.AccountFields;
import app.contract.ConidExchange;

public class OrderQueryRequest extends BaseRequest
{
	public OrderQueryRequest()
	{
		super("s");
	}

	/**
	 * Copies scope, conid, portfolio value and account value from the account message body into a
	 * new query.
	 */
	public OrderQueryRequest(AccountMessage accountMessage)
	{
		this();

		AccountMessageBody body=accountMessage.getBody();
		add(AccountFields.SCOPE.withValue( AccountFields.SCOPE.extract(body)));
		add(AccountFields.CONID.withValue( AccountFields.CONID.extract(body)));
		add(AccountFields.PORTFOLIO_VALUE.withValue( AccountFields.PORTFOLIO_VALUE.extract(body)));
		add(AccountFields.ACCOUNT_VALUE.withValue( AccountFields.ACCOUNT_VALUE.extract(body)));
	}

	/**
	 * Conid, exchange and order id are each added only when non-null. OMS is always added, last.
	 * prepare() runs before any field is added.
	 */
	public static OrderQueryRequest create(String oms, Long conid, ConidExchange optionalConidExchange, Long optionalOrderId)
	{
		OrderQueryRequest orderQueryRequest = new OrderQueryRequest();
		orderQueryRequest.prepare();
		if (conid != null)
		{
			orderQueryRequest.add(AccountFields.CONID.withValue(conid));
		}
		if (optionalConidExchange!=null)
		{
			orderQueryRequest.add(AccountFields.CONID_EXCHANGE.withValue(optionalConidExchange.encode()));
		}
		if (optionalOrderId!=null)
		{
			orderQueryRequest.add(AccountFields.ORDER_ID.withValue(optionalOrderId));
		}
		orderQueryRequest.add(AccountFields.OMS.withValue(oms));

		return orderQueryRequest;
	}

	/**
	 * The order check of one contract for an account (Control.requestOrderCheck): the account goes
	 * out as OMS, the contract as its conid and conid/exchange.
	 */
	public static OrderQueryRequest create(String conidEx, account.Account account)
	{
		ConidExchange conidExchange = conidEx != null ? new ConidExchange(conidEx) : null;
		return create(account != null ? account.getAccountId() : null,
				conidEx != null ? Long.valueOf(ConidExchange.parseConid(conidEx)) : null, conidExchange, null);
	}

	public String getAccountValue()
	{
		return AccountFields.ACCOUNT_VALUE.get(this);
	}

	public String getPortfolioValue()
	{
		return AccountFields.PORTFOLIO_VALUE.get(this);
	}

	@Override
	public String encodeParam(String param)
	{
		return plainParam(param);
	}

	@Override
	public boolean isRequestable()
	{
		return true;
	}

	/** The server's text about the request (e.g. the cancel's outcome), null when none. */
	public String getResult()
	{
		return AccountFields.MESSAGE_TEXT.readString(this);
	}

	/** The orders the request failed for (the reply's error text), null when none failed. */
	public String getFailureList()
	{
		return AccountFields.ERROR_TEXT.readString(this);
	}
}
