package orders;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra parameters of an order (OrderDetails.auxParams): JSON objects added by the ticket
 * (cost report data, conditions), merged key by key, later keys winning, and sent as one JSON
 * text (JSON_PAYLOAD). Not the settings store of the same name in cylerel.shared.persistent.
 */
public class PreferenceStore {
    private final JSONObject m_params = new JSONObject();

    /** Merges the object's keys into the parameters; null adds nothing. */
    public void addAll(JSONObject object) {
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                m_params.put(key, object.get(key));
            } catch (JSONException e) {
                // the key was just read from a JSON object
            }
        }
    }

    /** Merges a JSON object given as text; text that is not a JSON object is ignored. */
    public void add(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            addAll(new JSONObject(json));
        } catch (JSONException e) {
            android.util.Log.w("PreferenceStore", "order parameters are not a JSON object: " + json);
        }
    }

    /** The parameters as JSON text; null when there are none. */
    public String asString() {
        return m_params.length() == 0 ? null : m_params.toString();
    }

    public String getText() {
        return asString();
    }
}
