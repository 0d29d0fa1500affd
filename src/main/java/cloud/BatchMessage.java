package cloud;

import org.json.JSONArray;

import fields.AccountFields;
import messages.BaseRequest;

/** Several watchlist storage operations in one request (35=WB): JSON_DATA is the array of operations. */
public class BatchMessage extends BaseRequest {

    public static final String TYPE = "WB";

    public BatchMessage(JSONArray operations) {
        super(TYPE);
        initialize();
        addField(AccountFields.JSON_DATA.of((operations != null ? operations : new JSONArray()).toString()));
    }
}
