package search;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=EL; its parameters ("conid", "locales") travel as a JSON object in JSON_DATA. */
public class ExchangeListRequest extends BaseRequest {

    public static final String TYPE = "EL";

    public ExchangeListRequest(String conid, String[] locales) throws JSONException {
        super(TYPE);
        initialize();
        JSONObject params = new JSONObject();
        params.put("conid", conid);
        params.put("locales", new org.json.JSONArray(java.util.Arrays.asList(locales)));
        addField(AccountFields.JSON_DATA.of(params.toString()));
    }
}
