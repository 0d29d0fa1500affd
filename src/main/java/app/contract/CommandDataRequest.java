/*
 * Builds the 35=CM request for a server command. create() makes the request and initializes it,
 * then packs the command's code and parameters into one JSON object set as its JSON_DATA field.
 */
package app.contract;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/** Runs a server command (35=CM): JSON_DATA {"code", "params"}; the reply's JSON_DATA is its result. */
public class CommandDataRequest extends BaseRequest {

    public static final String TYPE = "CM";

    public CommandDataRequest() {
        super(TYPE);
    }

    public static CommandDataRequest create(CommandData data) {
        CommandDataRequest r = new CommandDataRequest();
        r.initialize();
        JSONObject o = new JSONObject();
        try {
            o.put("code", data.getCode());
            // CommandData swaps a null params for an empty object, so "params" is always sent. A
            // JSONException is rethrown unchecked.
            o.put("params", data.getParams());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(o.toString()));
        return r;
    }
}
