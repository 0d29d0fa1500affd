package positions;

import org.json.JSONObject;

/** Gets the reply of a PositionsMessage (its JSON_DATA object), or the error text. */
public interface PositionsCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
