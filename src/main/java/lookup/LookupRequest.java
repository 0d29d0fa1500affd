/*
 * Builds a lookup request whose one parameter, the symbol, is serialized as a JSON object string
 * into the JSON_DATA field. The constructor only sets the type, while create also initializes the
 * request and adds the parameters.
 */
package lookup;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=LU; its parameters ("symbol") travel as a JSON object in JSON_DATA. */
public class LookupRequest extends BaseRequest {

    public static final String TYPE = "LU";

    public LookupRequest() {
        super(TYPE);
    }

    public static LookupRequest create(String symbol) {
        LookupRequest r = new LookupRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("symbol", symbol);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
