package streaming;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Starts a data stream (35=ST); what to stream is the JSON object in JSON_DATA. Updates come as replies. */
public class StreamingRequest extends BaseRequest {

    public static final String TYPE = "ST";

    public StreamingRequest(JSONObject params) {
        super(TYPE);
        initialize();
        addField(AccountFields.JSON_DATA.of((params != null ? params : new JSONObject()).toString()));
    }
}
