package app.contract;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=RS; its parameters (none) travel as a JSON object in JSON_DATA. */
public class ResponseRequest extends BaseRequest {

    public static final String TYPE = "RS";

    public ResponseRequest() {
        super(TYPE);
    }

    public static ResponseRequest create() {
        ResponseRequest r = new ResponseRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
