/*
 * Parses a scanner reply object once into read-only fields. ScannerCommand builds it from the
 * message's JSON_DATA, and ScannerResultsStore copies its fields and results.
 */
package scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scanner reply: {"exchange","instrument","location","results":["conid@exchange", ...]}, the
 * contracts in rank order.
 */
public class ScanResponse {

    private final String exchange;
    private final String instrument;
    private final String location;
    private final List<String> results;

    public ScanResponse(JSONObject json) {
        // The null fallback makes a missing key come back as null.
        exchange = json.optString("exchange", null);
        instrument = json.optString("instrument", null);
        location = json.optString("location", null);
        List<String> r = new ArrayList<>();
        // A reply without a "results" array gives an empty list, and an element that is not a
        // string becomes its text form through optString.
        JSONArray a = json.optJSONArray("results");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                r.add(a.optString(i));
            }
        }
        results = Collections.unmodifiableList(r);
    }

    public String getExchange() {
        return exchange;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getLocation() {
        return location;
    }

    public List<String> getResults() {
        return results;
    }
}
