package scanner;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scan a scanner screen hands back: its definition {"scanCode", "instrument", "location",
 * "filters"} (as the web apps send it) under the extra SCANNER_DEFINITION.
 */
public final class ScannerIntents {

    public static final String SCANNER_DEFINITION = "scanner.definition";

    private ScannerIntents() {
    }

    /** The scan of the intent, null when it carries none or a bad one. */
    public static ScanParams getScannerRequest(Intent intent) {
        String definition = intent != null ? intent.getStringExtra(SCANNER_DEFINITION) : null;
        if (definition == null) {
            return null;
        }
        try {
            JSONObject d = new JSONObject(definition);
            return new ScanParams(d.optString("scanCode", null), d.optString("instrument", null),
                    d.optString("location", null), d.optJSONObject("filters"));
        } catch (JSONException e) {
            return null;
        }
    }
}
