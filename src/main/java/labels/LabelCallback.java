package labels;

import org.json.JSONObject;

/** Gets the reply of a LabelRequest (its JSON_DATA object), or the error text. */
public interface LabelCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
