/*
 * Builds a contract-info request whose only parameter, the conidEx, is serialized into JSON_DATA;
 * create initializes the request before adding that field, as ContractMessage.create does.
 */
package contract;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=CI; its parameters ("conidEx") travel as a JSON object in JSON_DATA. */
public class ContractInfoRequest extends BaseRequest {

    public static final String TYPE = "CI";

    public ContractInfoRequest() {
        super(TYPE);
    }

    public static ContractInfoRequest create(String conidEx) {
        ContractInfoRequest r = new ContractInfoRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            // A null conidEx makes put drop the key, so JSON_DATA becomes "{}".
            params.put("conidEx", conidEx);
        } catch (JSONException e) {
            // Rethrown unchecked, so create declares no checked exception.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
