package w1;

import org.json.JSONObject;

/**
 * The answer to a feature question (FeatureFlags.request, e.g. "explain_liquidation_trades"):
 * the JSON the server returned, whose "explanation" is the text to show (HTML allowed).
 */
public class CqeResult {
    private final JSONObject m_json;

    public CqeResult(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    /** The explanation text, or null when the answer has none. */
    public String explanation() {
        Object v = m_json.opt("explanation");
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    @Override
    public String toString() {
        return "CqeResult" + m_json;
    }
}
