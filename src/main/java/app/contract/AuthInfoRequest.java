package app.contract;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=AI; its parameters (none) travel as a JSON object in JSON_DATA. */
public class AuthInfoRequest extends BaseRequest {

    public static final String TYPE = "AI";

    public AuthInfoRequest() {
        super(TYPE);
    }

    public static AuthInfoRequest create() {
        AuthInfoRequest r = new AuthInfoRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
