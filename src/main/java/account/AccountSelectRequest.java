/*
 * Builds the account-select request, carrying the account id as a one-key JSON string.
 */
package account;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=AS; its parameters ("accountId") travel as a JSON object in JSON_DATA. */
public class AccountSelectRequest extends BaseRequest {

    public static final String TYPE = "AS";

    public AccountSelectRequest() {
        super(TYPE);
    }

    public static AccountSelectRequest create(String accountId) {
        AccountSelectRequest r = new AccountSelectRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            // With a null accountId, the key is dropped and the field holds "{}".
            params.put("accountId", accountId);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, which keeps create() free of a throws
            // clause.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
