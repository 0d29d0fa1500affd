package performance;

import org.json.JSONObject;

/**
 * The basic performance figures of an option strategy (reply JSON_DATA of the CBP request):
 * {"probabilityDescription", "probability", "maxLoss", "breakEven", "maxReturn"}, as text the
 * server formats (amounts may be plain numbers, which the screen formats with the currency).
 */
public class PerformanceData {
    private final JSONObject m_json;

    public PerformanceData(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    private String text(String key) {
        Object v = m_json.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    public String probabilityDescription() { return text("probabilityDescription"); }
    public String probability() { return text("probability"); }
    public String maxLoss() { return text("maxLoss"); }
    public String breakEven() { return text("breakEven"); }
    public String maxReturn() { return text("maxReturn"); }
}
