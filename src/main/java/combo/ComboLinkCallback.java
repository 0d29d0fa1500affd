package combo;

import org.json.JSONObject;

/** Gets the reply of a combo request for a link to the combo's page (its JSON_DATA object), or the error text. */
public interface ComboLinkCallback {

    void onResult(JSONObject result);

    void onError(String error);
}
