/*
 * Builds the 35=CD request. create() initializes a new request, then puts the contract key and the
 * order time into one JSON object that is carried as its JSON_DATA field.
 */
package app.contract;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=CD; its parameters ("conidEx", "orderTime") travel as a JSON object in JSON_DATA. */
public class ContractDetailsRequest extends BaseRequest {

    public static final String TYPE = "CD";

    public ContractDetailsRequest() {
        super(TYPE);
    }

    public static ContractDetailsRequest create(String conidEx, String orderTime) {
        ContractDetailsRequest r = new ContractDetailsRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null conidEx or orderTime is
            // simply not sent.
            params.put("conidEx", conidEx);
            params.put("orderTime", orderTime);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
