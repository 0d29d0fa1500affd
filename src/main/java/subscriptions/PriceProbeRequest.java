/*
 * Builds a price probe request by packing the contract id and value into one JSON string field.
 */
package subscriptions;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=PP; its parameters ("conid", "value") travel as a JSON object in JSON_DATA. */
public class PriceProbeRequest extends BaseRequest {

    public static final String TYPE = "PP";

    public PriceProbeRequest() {
        super(TYPE);
    }

    public static PriceProbeRequest create(String conid, long value) {
        PriceProbeRequest r = new PriceProbeRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            // A null conid leaves the key out, since put with null removes the mapping; conid "A1"
            // and value 5 give {"conid":"A1","value":5}.
            params.put("conid", conid);
            params.put("value", value);
        } catch (JSONException e) {
            // put declares JSONException, so it is rethrown unchecked and create needs no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
