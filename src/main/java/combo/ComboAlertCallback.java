package combo;

import org.json.JSONObject;

/** Gets the reply of a combo request for the alert set on the combo (its JSON_DATA object), or the error text. */
public interface ComboAlertCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
