package positions;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Request 35=PS; its parameters (none) travel as a JSON object in JSON_DATA. */
public class PositionsMessage extends BaseRequest {

    public static final String TYPE = "PS";

    public PositionsMessage() {
        super(TYPE);
    }

    public static PositionsMessage create() {
        PositionsMessage r = new PositionsMessage();
        r.initialize();
        JSONObject params = new JSONObject();
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
