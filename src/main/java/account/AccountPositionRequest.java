/*
 * Builds the account-position request, packing its two parameters into one JSON string field.
 */
package account;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=APR; its parameters ("accountId", "mode") travel as a JSON object in JSON_DATA. */
public class AccountPositionRequest extends BaseRequest {

    public static final String TYPE = "APR";

    public AccountPositionRequest() {
        super(TYPE);
    }

    public static AccountPositionRequest create(String accountId, String mode) {
        AccountPositionRequest r = new AccountPositionRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            // A null accountId or mode still gives a request, because org.json's put with a null
            // value removes the key, so that key is left out of the JSON.
            params.put("accountId", accountId);
            params.put("mode", mode);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so create() declares no exception.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
