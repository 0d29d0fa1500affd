package subscriptions;

import org.json.JSONObject;

/** Gets the reply of a PriceProbeRequest (its JSON_DATA object), or the error text. */
public interface PriceProbeCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
