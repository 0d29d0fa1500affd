package ccpcloud;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Reads or saves the user's watchlists on the server (35=WL): JSON_DATA {"op":"get"|"save", "watchlists":...}. */
public class WatchlistStorageMessage extends BaseRequest {

    public static final String TYPE = "WL";

    public WatchlistStorageMessage(JSONObject operation) {
        super(TYPE);
        initialize();
        addField(AccountFields.JSON_DATA.of((operation != null ? operation : new JSONObject()).toString()));
    }
}
