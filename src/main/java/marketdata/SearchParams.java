package marketdata;

import org.json.JSONObject;

/** Filters of a search or scan (e.g. {"secType":"STK","currency":"USD"}), sent as JSON. */
public class SearchParams {

    private final JSONObject filters;

    public SearchParams(JSONObject filters) {
        this.filters = filters == null ? new JSONObject() : filters;
    }

    public JSONObject toJson() {
        return filters;
    }

    public String get(String name) {
        return filters.optString(name, null);
    }
}
