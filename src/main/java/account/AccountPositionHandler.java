/*
 * Forwards the outcome of an account-position request to an optional callback; only the JSON reply
 * reaches it, not the message.
 */
package account;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a AccountPositionRequest to its callback. */
public class AccountPositionHandler extends BaseHandler {

    private final AccountPositionCallback callback;

    public AccountPositionHandler(AccountPositionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // With a null callback, both results are dropped silently.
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
