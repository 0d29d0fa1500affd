/*
 * Passes a positions reply or error text on unchanged to the callback fixed at construction; with
 * a null callback, both are dropped.
 */
package positions;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a PositionsMessage to its callback. */
public class PositionsHandler extends BaseHandler {

    private final PositionsCallback callback;

    public PositionsHandler(PositionsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        if (callback != null) {
            // The msg argument is not passed on, so the callback sees only the JSON reply.
            callback.onResult(response);
        }
    }

    @Override
    public void onError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
