package combo;

import org.json.JSONObject;

/** Gets the reply of a combo request for the combo contract (its conid, description and legs) (its JSON_DATA object), or the error text. */
public interface ComboCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
