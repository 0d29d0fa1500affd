/*
 * Holds one scan's definition in fixed fields and turns it back into a JSON object with the same
 * four keys that ScannerIntents reads. A definition parsed from an intent therefore round-trips
 * through toJson.
 */
package scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** What a market scanner looks for: the scan code, instrument type, location and filters. */
public class ScanParams {

    private final String scanCode;
    private final String instrument;
    private final String location;
    private final JSONObject filters;

    public ScanParams(String scanCode, String instrument, String location, JSONObject filters) {
        this.scanCode = scanCode;
        this.instrument = instrument;
        this.location = location;
        this.filters = filters;
    }

    public String getScanCode() {
        return scanCode;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getLocation() {
        return location;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // putOpt skips a null value, so a scan without a location or filters yields an object
            // lacking that key rather than holding a JSON null.
            o.putOpt("scanCode", scanCode);
            o.putOpt("instrument", instrument);
            o.putOpt("location", location);
            o.putOpt("filters", filters);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
