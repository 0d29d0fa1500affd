/*
 * Passes a subscription list reply to its callback: the reply's JSON object goes to onResult and
 * the error text to onError; the message itself is not read.
 */
package subscriptions;

import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Hands the reply of a SubscriptionListRequest to its callback. */
public class SubscriptionListHandler extends BaseHandler {

    private final SubscriptionListCallback callback;

    public SubscriptionListHandler(SubscriptionListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // Without a callback the reply is dropped.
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
