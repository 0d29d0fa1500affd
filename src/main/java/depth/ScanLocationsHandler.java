/*
 * Reads the reply's "locations" array into a code-to-name map and hands it to the callback. Errors
 * pass through unchanged.
 */
package depth;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Turns a scanner-locations reply into code-to-name pairs for its callback. */
public class ScanLocationsHandler extends BaseHandler {

    private final ScanLocationsCallback callback;

    public ScanLocationsHandler(ScanLocationsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // LinkedHashMap keeps the reply's order. A repeated code keeps its first position but
        // takes the later name.
        Map<String, String> locations = new LinkedHashMap<>();
        JSONArray a = response.optJSONArray("locations");
        // Without the array, the callback still gets a call, with an empty map.
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Entries that are not objects, or that have no code, are skipped.
                if (o != null && o.has("code")) {
                    // A missing name falls back to the code, so {"code":"X"} maps X to X.
                    locations.put(o.optString("code"), o.optString("name", o.optString("code")));
                }
            }
        }
        callback.onLocations(locations);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
