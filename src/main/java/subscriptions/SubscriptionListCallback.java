package subscriptions;

import org.json.JSONObject;

/** Gets the reply of a SubscriptionListRequest (its JSON_DATA object), or the error text. */
public interface SubscriptionListCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
