package combo;

import org.json.JSONObject;

/** Gets the reply of a combo request for the combo's data (prices and risk of the strategy) (its JSON_DATA object), or the error text. */
public interface ComboDataCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
