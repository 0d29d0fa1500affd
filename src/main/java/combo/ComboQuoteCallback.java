package combo;

import org.json.JSONObject;

/** Gets the reply of a combo request for the combo's quote (its JSON_DATA object), or the error text. */
public interface ComboQuoteCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
