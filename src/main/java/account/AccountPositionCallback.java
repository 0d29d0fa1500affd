package account;

import org.json.JSONObject;

/** Gets the reply of a AccountPositionRequest (its JSON_DATA object), or the error text. */
public interface AccountPositionCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
