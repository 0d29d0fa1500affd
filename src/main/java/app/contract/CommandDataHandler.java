/*
 * Passes a server command's reply object, or its error text, unchanged to the CommandDataCallback
 * given at construction.
 */
package app.contract;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands a server command's result to its callback. */
public class CommandDataHandler extends BaseHandler {

    private final CommandDataCallback callback;

    /**
     * The callback must be non-null, because both replies call it without a check.
     */
    public CommandDataHandler(CommandDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onResult(response);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
