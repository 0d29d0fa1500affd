/*
 * Hands a label request's reply object or error text to the callback given at construction,
 * unchanged.
 */
package labels;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a LabelRequest to its callback. */
public class LabelHandler extends BaseHandler {

    private final LabelCallback callback;

    public LabelHandler(LabelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // A null callback is allowed; both the reply and the error are then dropped.
        if (callback != null) {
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
