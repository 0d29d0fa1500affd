/*
 * Hands the outcome of a lookup request to a LookupCallback: a reply goes to onResult and an error
 * text to onError, and both are dropped when the callback is null.
 */
package lookup;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a LookupRequest to its callback. */
public class LookupHandler extends BaseHandler {

    private final LookupCallback callback;

    public LookupHandler(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // Only the response object is passed on; the message it came in is not.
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
