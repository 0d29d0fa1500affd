/*
 * Builds a request with type code "AP": create prepares it, then adds the OMS string under the
 * conid/exchange field and the account's id.
 */
package orders;

import account.Account;
import messages.BaseRequest;
import fields.AccountFields;

public class AccountPositionsRequest extends BaseRequest
{
	public AccountPositionsRequest()
	{
		super("AP");
	}

	public static AccountPositionsRequest create(String oms, Account account)
	{
		AccountPositionsRequest accountPositionsRequest = new AccountPositionsRequest();
		accountPositionsRequest.prepare();
		accountPositionsRequest.add(AccountFields.CONID_EXCHANGE.withValue(oms));
		// A null account still adds the account field, with a null value.
		accountPositionsRequest.add(AccountFields.ACCOUNT.withValue(account!=null?account.getId():null));

		return accountPositionsRequest;
	}
}
