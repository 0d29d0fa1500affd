package lookup;

import org.json.JSONObject;

/** Gets the reply of a LookupRequest (its JSON_DATA object), or the error text. */
public interface LookupCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
