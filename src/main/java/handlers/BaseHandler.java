package handlers;

import org.json.JSONException;
import org.json.JSONObject;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * A command whose reply carries a JSON object (JSON_DATA): onResponse gets it parsed, a reply
 * whose JSON does not parse counts as an error.
 */
public abstract class BaseHandler implements Command {

    public abstract void onResponse(JSONObject response, AccountMessage msg);

    @Override
    public void onMessage(AccountMessage message) {
        String json = AccountFields.JSON_DATA.getString(message);
        JSONObject response;
        try {
            response = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            onError("bad JSON in reply: " + e.getMessage());
            return;
        }
        onResponse(response, message);
    }
}
